// Stand-in for Windows' OLE Automation type libraries and type infos, saved to their .tlb path as plain text and read back.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.ComplexArray;
import com.jniwrapper.IntegerParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.types.ElemDesc;
import com.jniwrapper.win32.automation.types.FuncDesc;
import com.jniwrapper.win32.automation.types.TypeDesc;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.registry.RegistryKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class TypeLibObject implements IUnknownImpl.ComObject {
    private static final long E_NOTIMPL = 0x80004001L;
    private static final long TYPE_E_ELEMENTNOTFOUND = 0x8002802BL;
    private static final long TYPE_E_IOERROR = 0x80028CA2L;
    private static final long TYPE_E_CANTLOADLIBRARY = 0x80029C4AL;
    private static final List KINDS = Arrays.asList(new String[]{
            "enum", "record", "module", "interface", "dispatch", "coclass", "alias", "union"
    });

    private final String path;
    private final List types = new ArrayList();
    private String guid;
    private String name;
    private String version;
    private long lcid;
    private String docString = "";

    private TypeLibObject(String path) {
        this.path = path;
    }

    /**
     * CreateTypeLib2: fills the wrapper with a new library that SaveAllChanges writes to the path.
     */
    public static long create(String path, Pointer typeLib) {
        return fill(typeLib, new TypeLibObject(path));
    }

    /**
     * LoadTypeLib: a name that is no file here is one of the system's libraries, which the stand-in
     * keeps as resources.
     */
    public static long load(String path, Pointer typeLib) {
        File file = new File(path);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : TypeLibObject.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                return TYPE_E_CANTLOADLIBRARY;
            }
            TypeLibObject library = new TypeLibObject(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("library")) {
                    library.guid = fields[1];
                    library.name = fields[2];
                    library.version = fields[3];
                    library.lcid = Long.parseLong(fields[4]);
                    library.docString = fields[5];
                } else if (fields[0].equals("type")) {
                    TypeInfo type = new TypeInfo(fields[2], KINDS.indexOf(fields[1]));
                    type.guid = fields[3];
                    library.types.add(type);
                }
            }
            return fill(typeLib, library);
        } catch (IOException e) {
            return TYPE_E_CANTLOADLIBRARY;
        }
    }

    /**
     * RegisterTypeLib and RegisterTypeLibForUser: the arguments are the library, its .tlb path and
     * its help folder.
     */
    public static long register(RegistryKey root, Parameter[] arguments) {
        TypeLibObject library = (TypeLibObject) ((IUnknownImpl) arguments[0]).getObject();
        RegistryKey.RegistryAccessMode mode = RegistryKey.RegistryAccessMode.DEFAULT;
        // Only the TypeLib key is written, with FLAGS always 0; Windows' RegisterTypeLib also
        // registers the library's Automation-compatible interfaces under the Interface key.
        RegistryKey versionKey = root.createSubKey(
                "Software\\Classes\\TypeLib\\" + library.guid + "\\" + library.version, true, mode);
        versionKey.values().put("", library.docString);
        versionKey.createSubKey(Long.toHexString(library.lcid) + "\\win32", true, mode).values().put("", arguments[1].toString());
        versionKey.createSubKey("FLAGS", true, mode).values().put("", "0");
        versionKey.createSubKey("HELPDIR", true, mode).values().put("", arguments[2].toString());
        return 0;
    }

    IUnknownImpl.ComObject getTypeInfoOfGuid(IID guid) {
        for (int i = 0; i < types.size(); i++) {
            TypeInfo type = (TypeInfo) types.get(i);
            if (type.guid.equals(guid.toString())) {
                return type;
            }
        }
        throw new ComException(new HResult(TYPE_E_ELEMENTNOTFOUND));
    }

    /**
     * The slots of ICreateTypeLib2 that the tool calls.
     */
    public long invoke(int slot, Parameter[] arguments) {
        switch (slot) {
            case 3: // CreateTypeInfo
                TypeInfo type = new TypeInfo(arguments[0].toString(), (int) value(arguments[1]));
                types.add(type);
                return fill(arguments[2], type);
            case 4: // SetName
                name = arguments[0].toString();
                return 0;
            case 5: // SetVersion
                version = value(arguments[0]) + "." + value(arguments[1]);
                return 0;
            case 6: // SetGuid
                guid = arguments[0].toString();
                return 0;
            case 7: // SetDocString
                docString = arguments[0].toString();
                return 0;
            case 10: // SetLcid
                lcid = value(arguments[0]);
                return 0;
            case 12: // SaveAllChanges
                return save();
        }
        // Any other slot gives E_NOTIMPL here, while Windows' ICreateTypeLib2 implements every
        // method of the interface.
        return E_NOTIMPL;
    }

    private long save() {
        try (PrintWriter out = new PrintWriter(path, "UTF-8")) {
            out.println(String.join("\t", "library", guid, name, version, String.valueOf(lcid), docString));
            for (int i = 0; i < types.size(); i++) {
                ((TypeInfo) types.get(i)).save(out);
            }
            return 0;
        } catch (IOException e) {
            return TYPE_E_IOERROR;
        }
    }

    private static long value(Parameter parameter) {
        return ((IntegerParameter) parameter).getValue();
    }

    private static Parameter referenced(Parameter pointer) {
        return ((Pointer) pointer).getReferencedObject();
    }

    /**
     * Sets the object behind the interface wrapper that the pointer holds, as an out parameter does.
     */
    private static long fill(Parameter pointer, IUnknownImpl.ComObject object) {
        ((IUnknownImpl) referenced(pointer)).setObject(object);
        return 0;
    }

    /**
     * A VARTYPE, the one it points to in brackets, and the IDL flags: "26(8):10".
     */
    private static String describe(ElemDesc elemDesc) {
        TypeDesc pointed = elemDesc.getTdesc().getLptdesc();
        return elemDesc.getTdesc().getVt().getValue() + (pointed == null ? "" : "(" + pointed.getVt().getValue() + ")")
                + ":" + elemDesc.getIdldesc().getWIDLFlags();
    }

    static class TypeInfo implements IUnknownImpl.ComObject {
        private final String name;
        private final int kind;
        private String guid = "";
        private long flags;
        private String docString = "";
        private final List references = new ArrayList();
        private final List implemented = new ArrayList();
        /** By index: the FuncDesc and the names of each function. */
        private final SortedMap functions = new TreeMap();

        TypeInfo(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        /**
         * The slots of ICreateTypeInfo that the tool calls.
         */
        public long invoke(int slot, Parameter[] arguments) {
            switch (slot) {
                case 3: // SetGuid
                    guid = arguments[0].toString();
                    return 0;
                case 4: // SetTypeFlags
                    flags = value(arguments[0]);
                    return 0;
                case 5: // SetDocString
                    docString = arguments[0].toString();
                    return 0;
                case 8: // AddRefTypeInfo: the reference is the type's index in this type's list
                    references.add(((IUnknownImpl) arguments[0]).getObject());
                    ((UInt32) referenced(arguments[1])).setValue(references.size() - 1);
                    return 0;
                case 9: // AddFuncDesc
                    function(arguments[0])[0] = referenced(arguments[1]);
                    return 0;
                case 10: // AddImplType
                    implemented.add((int) value(arguments[0]), ((TypeInfo) references.get((int) value(arguments[1]))).name);
                    return 0;
                case 15: // SetFuncAndParamNames
                    function(arguments[0])[1] = referenced(arguments[1]);
                    return 0;
                // LayOut does nothing here; Windows' LayOut assigns vtable and instance offsets,
                // builds the second description of a dual interface, and can fail on an
                // inconsistent type.
                case 25: // LayOut
                    return 0;
            }
            return E_NOTIMPL;
        }

        private Parameter[] function(Parameter index) {
            Integer key = Integer.valueOf((int) value(index));
            if (!functions.containsKey(key)) {
                functions.put(key, new Parameter[2]);
            }
            return (Parameter[]) functions.get(key);
        }

        /**
         * A type line, then a line for each function: member id, name, parameter names, then the
         * return value and each parameter as describe gives them.
         */
        void save(PrintWriter out) {
            out.println(String.join("\t", "type", (String) KINDS.get(kind), name, guid, String.valueOf(flags), docString,
                    String.join(",", implemented)));
            for (Iterator i = functions.values().iterator(); i.hasNext(); ) {
                Parameter[] function = (Parameter[]) i.next();
                FuncDesc funcDesc = (FuncDesc) function[0];
                Parameter[] names = ((ComplexArray) function[1]).getElements();
                List paramNames = new ArrayList();
                for (int n = 1; n < names.length; n++) {
                    paramNames.add(Objects.toString(names[n].toString(), ""));
                }
                List params = new ArrayList();
                ComplexArray elemDescs = (ComplexArray) funcDesc.getLprgelemdescParam().getReferencedObject();
                for (int p = 0; elemDescs != null && p < elemDescs.getElements().length; p++) {
                    params.add(describe((ElemDesc) elemDescs.getElements()[p]));
                }
                out.println(String.join("\t", "function", String.valueOf(funcDesc.getMemid().getValue()), names[0].toString(),
                        String.join(",", paramNames), describe(funcDesc.getElemdescFunc()), String.join(" ", params)));
            }
        }
    }
}
