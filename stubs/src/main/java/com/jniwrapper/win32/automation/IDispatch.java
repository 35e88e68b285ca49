// Stand-in for the interop library's IDispatch, which the interfaces of a COM server extend.
package com.jniwrapper.win32.automation;

public interface IDispatch {
}
