// Stand-in for the interop library's base of OLE control servers.
package com.jniwrapper.win32.com;

public abstract class AbstractOleControl extends DispatchComServer {
}
