// Stand-in for the interop library's IDispatch vtable, the base of a server interface's VTBL class.
package com.jniwrapper.win32.automation.server;

import com.jniwrapper.Callback;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IDispatchVTBL {
    private static final String[] DISPATCH_METHODS = {
            "QueryInterface", "AddRef", "Release", "GetTypeInfoCount", "GetTypeInfo", "GetIDsOfNames", "Invoke"
    };

    private final List members = new ArrayList();

    public IDispatchVTBL(CoClassMetaInfo classInfo) {
        for (int i = 0; i < DISPATCH_METHODS.length; i++) {
            members.add(new Callback(DISPATCH_METHODS[i]));
        }
    }

    /**
     * A server interface's VTBL class declares its methods here, in vtable order.
     */
    protected void addMembers(Callback[] callbacks) {
        members.addAll(Arrays.asList(callbacks));
    }

    public Parameter[] getMembers() {
        return (Parameter[]) members.toArray(new Parameter[0]);
    }
}
