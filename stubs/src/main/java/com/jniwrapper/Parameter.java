// Stand-in for the interop library's base of every value passed to and from native code.
package com.jniwrapper;

public abstract class Parameter {
}
