package example;

import com.jniwrapper.win32.automation.IDispatch;

public interface IGoodbye extends IDispatch {
    String INTERFACE_IDENTIFIER = "{3E1F6A52-7C0D-4B8E-9A61-5D2C8F0B7E34}";

    void bye();
}
