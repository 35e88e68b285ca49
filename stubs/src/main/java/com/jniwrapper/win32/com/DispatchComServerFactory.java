// Stand-in for the interop library's server factory, which a LocalServer32 command line starts with the server class.
package com.jniwrapper.win32.com;

public class DispatchComServerFactory {
}
