/*
 * A small COM server that the tests register and unregister. The registration tool reads its
 * static fields, as the tests' checks show, for the CLSID, the type library id, both ProgIDs, the
 * description and the member id of greet. greet answers with a greeting.
 */
package example;

import com.jniwrapper.win32.com.DispatchComServer;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.IID;

/**
 * An example COM server: register it with RegisterDispatchComServer as the README shows.
 */
public class HelloServer extends DispatchComServer implements IHello {
    public static final CLSID COM_SERVER_CLSID = new CLSID("{2C0B4FC4-23BB-4C79-B92E-663E7B0E0070}");
    public static final IID TYPE_LIBRARY_IDENTIFIER = new IID("{8B682C77-43A8-4CA8-BA9D-78A8B0997E46}");
    public static final String PROG_ID = "Example.HelloServer.1";
    public static final String VERSION_INDEPENDENT_PROG_ID = "Example.HelloServer";
    public static final String COM_SERVER_DESCRIPTION = "Example Hello Server";
    public static final int DISPID_greet = 1;

    public String greet(String name) {
        return "Hello, " + name;
    }
}
