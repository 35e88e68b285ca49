// Stand-in for the interop library's description of a coclass, handed to a VTBL class.
package com.jniwrapper.win32.com.server;

public class CoClassMetaInfo {
}
