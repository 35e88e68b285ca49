/*
 * The interface HelloServer exposes; INTERFACE_IDENTIFIER is its interface id.
 */
package example;

import com.jniwrapper.win32.automation.IDispatch;

public interface IHello extends IDispatch {
    String INTERFACE_IDENTIFIER = "{6F72386B-398A-4CF4-9F64-89A8B44F64B5}";

    String greet(String name);
}
