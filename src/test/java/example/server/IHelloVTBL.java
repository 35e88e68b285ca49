package example.server;

import com.jniwrapper.Callback;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.OleStr;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;

/**
 * The dual layout of IHello: greet takes a string and returns one through the last pointer.
 */
public class IHelloVTBL extends IDispatchVTBL {
    public IHelloVTBL(CoClassMetaInfo classInfo) {
        super(classInfo);
        addMembers(new Callback[]{new Callback("greet", new OleStr(null), new Pointer(new OleStr(null)))});
    }
}
