package example.server;

import com.jniwrapper.Callback;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;

/**
 * The dual layout of IGoodbye, written without the constructor that takes the class meta info.
 */
public class IGoodbyeVTBL extends IDispatchVTBL {
    public IGoodbyeVTBL() {
        super(null);
        addMembers(new Callback[]{new Callback("bye")});
    }
}
