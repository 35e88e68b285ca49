// Stand-in for the interop library's DispatchComServer, the base of every COM server class.
package com.jniwrapper.win32.com;

public class DispatchComServer {
}
