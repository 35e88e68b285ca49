// Stand-in for the interop library's ITypeInfo interface.
package com.jniwrapper.win32.automation;

public interface ITypeInfo {
    void setAutoDelete(boolean autoDelete);

    void release();
}
