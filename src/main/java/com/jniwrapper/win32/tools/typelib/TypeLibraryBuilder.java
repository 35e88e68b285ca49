/*
 * Builds a COM type library file from a class derived from DispatchComServer, reading the
 * identifiers it needs from public static fields found by reflection. The constructor records the
 * source class, library id and output path, and generate runs the steps in a fixed order. It
 * validates the class, creates the library through CreateTypeLib2, sets its attributes, creates a
 * coclass if a CLSID is present, then turns each implemented IDispatch-derived interface into a
 * dual interface or a dispinterface and links it to that coclass. Finally it lays the coclass out,
 * saves the file and releases the native objects in a finally block. Problems that do not stop
 * generation are collected as warnings in TypeLibInfo rather than thrown.
 */
package com.jniwrapper.win32.tools.typelib;

import com.jniwrapper.Callback;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Function;
import com.jniwrapper.Int16;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.ITypeInfo;
import com.jniwrapper.win32.automation.OleStr;
import com.jniwrapper.win32.automation.impl.ITypeInfoImpl;
import com.jniwrapper.win32.automation.impl.ITypeLibImpl;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.ElemDesc;
import com.jniwrapper.win32.automation.types.FuncDesc;
import com.jniwrapper.win32.automation.types.TypeDesc;
import com.jniwrapper.win32.automation.types.TypeKind;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.DispatchComServer;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.com.types.LocaleID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates a type library based on DispatchComServer which can be used by other
 * applications.
 *
 * @see com.jniwrapper.win32.com.DispatchComServer
 */
public class TypeLibraryBuilder
{
    /**
     * Used to log reflection lookups that fail; those failures then end in a null or default value
     * rather than an exception.
     */
    private static Logger logger = Logger.getInstance(TypeLibraryBuilder.class);

    /**
     * Result object returned by generateTypelib: filled in the constructor and
     * setLibraryAttributes, and appended to by showWarning during generation.
     */
    TypeLibInfo libInfo = new TypeLibInfo();
    /**
     * Native builder objects that exist only while generate runs; releaseResources releases each
     * one and sets it back to null.
     */
    private TypeLibBuilder typeLibBuilder;
    private ITypeInfo dispatchTypeInfo;
    private TypeInfoBuilder coClassTypeInfo;
    /**
     * Next implemented-type slot of the coclass; it advances only when an interface is actually
     * linked, so the slots stay contiguous from 0.
     */
    private int interfaceCount;

    /**
     * Runs a full generation and returns its info; validation failures surface as
     * IllegalArgumentException, and nonfatal problems appear in the returned warnings list.
     */
    public static TypeLibInfo generateTypelib(Class srcClass, String tlbPath)
    {
        TypeLibraryBuilder builder = new TypeLibraryBuilder(srcClass, tlbPath);
        builder.generate();
        return builder.getTypeLibInfo();
    }

    /**
     * Does not validate: a missing TYPE_LIBRARY_IDENTIFIER leaves iid null, and generate rejects
     * that later in validateSource.
     */
    public TypeLibraryBuilder(Class srcClass, String tlbPath)
    {
        libInfo.srcClass = srcClass;
        libInfo.iid = getTypeLibId(srcClass);
        libInfo.tlbPath = tlbPath;
        libInfo.className = getSimpleName(srcClass.getName());
        interfaceCount = 0;
    }

    /**
     * Strips everything up to the last dot, e.g. "com.example.Calc" gives "Calc"; a name without a
     * dot is returned whole, and a nested class keeps its "$" part, e.g. "a.Outer$Inner" gives
     * "Outer$Inner".
     */
    public static String getSimpleName(String name)
    {
        int index = name.lastIndexOf('.');
        if (index < 0)
        {
            return name;
        }
        return name.substring(index + 1);
    }

    /**
     * Records a nonfatal problem; generation continues after it.
     */
    public void showWarning(String message)
    {
        libInfo.warnings.add(message);
    }

    private TypeLibInfo getTypeLibInfo()
    {
        return libInfo;
    }

    /**
     * Reads the public static IID field on the class; a missing or inaccessible field gives null,
     * while a value that is not an IID raises ClassCastException, which is not caught here.
     */
    public static IID getTypeLibId(Class srcClass)
    {
        try
        {
            return (IID)srcClass.getField("TYPE_LIBRARY_IDENTIFIER").get(null);
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
        catch (NoSuchFieldException e)
        {
            return null;
        }
    }

    public void generate()
    {
        // Runs before the try, so a rejected class creates no native objects and nothing needs
        // releasing.
        validateSource();
        try
        {
            createTypeLib();
            setLibraryAttributes();
            // Must precede processInterfaces, because interfaces are linked to the coclass only if
            // coClassTypeInfo already exists.
            generateCoClass();
            processInterfaces();
            postProcessCoClass();
            // Reached only if every earlier step succeeded; the file at tlbPath is written here,
            // and resources are released in either case.
            typeLibBuilder.saveAllChanges();
        }
        finally
        {
            releaseResources();
        }
    }

    private void createTypeLib()
    {
        Function createTypeLibFunction = ComFunctions.getInstance().getFunction("CreateTypeLib2");
        HResult hr = new HResult();
        typeLibBuilder = new TypeLibBuilder();

        // SYS_WIN32
        createTypeLibFunction.invoke(hr, new Int16(1), new OleStr(libInfo.tlbPath), new Pointer(typeLibBuilder));
        // Throws ComException on a failing HRESULT; the finally block in generate then releases
        // whatever was created.
        ComException.checkResult(hr);

        typeLibBuilder.setLcid(new LocaleID(0L));

        // stdole32.tlb is loaded only to obtain the type info for the given GUID, which becomes
        // the base interface of every generated interface; the library object itself is released
        // at once and only dispatchTypeInfo is kept.
        ITypeLibImpl typeLib = new ITypeLibImpl();
        Function loadTypeLibFunction = ComFunctions.getInstance().getFunction("LoadTypeLib");
        loadTypeLibFunction.invoke(hr, new OleStr("stdole32.tlb"), new Pointer(typeLib));
        ComException.checkResult(hr);
        dispatchTypeInfo = typeLib.getTypeInfoOfGuid(new IID("{00020400-0000-0000-C000-000000000046}"));
        typeLib.setAutoDelete(false);
        typeLib.release();
    }

    /**
     * Each field is checked for null because generate may fail partway; nulling them afterwards
     * prevents a second release if this runs again. The coclass goes first, then the base type
     * info, and the library last.
     */
    private void releaseResources()
    {
        if (coClassTypeInfo != null)
        {
            coClassTypeInfo.setAutoDelete(false);
            coClassTypeInfo.release();
            coClassTypeInfo = null;
        }

        if (dispatchTypeInfo != null)
        {
            dispatchTypeInfo.setAutoDelete(false);
            dispatchTypeInfo.release();
            dispatchTypeInfo = null;
        }
        if (typeLibBuilder != null)
        {
            typeLibBuilder.setAutoDelete(false);
            typeLibBuilder.release();
            typeLibBuilder = null;
        }
    }

    /**
     * With className "Calc", the library is named "CalcLib" and its doc string is "CalcLib 1.0
     * Type Library"; the version is always written as 1.0.
     */
    private void setLibraryAttributes()
    {
        typeLibBuilder.setGuid(libInfo.iid);
        typeLibBuilder.setVersion(1, 0);

        typeLibBuilder.setName(libInfo.className + "Lib");
        libInfo.docString = libInfo.className + "Lib 1.0 Type Library";
        typeLibBuilder.setDocString(libInfo.docString);
    }

    /**
     * Both checks run before any native call, so an unsuitable class fails fast with
     * IllegalArgumentException.
     */
    private void validateSource()
    {
        if (!DispatchComServer.class.isAssignableFrom(libInfo.srcClass))
        {
            throw new IllegalArgumentException("Class is not derived from DispatchComServer: " + libInfo.srcClass);
        }
        if (libInfo.iid == null)
        {
            throw new IllegalArgumentException("Type library id is not defined: " + libInfo.srcClass);
        }
    }

    private void processInterfaces()
    {
        // getInterfaces returns only the interfaces the source class declares directly, not those
        // inherited from its superclasses.
        Class[] interfaces = libInfo.srcClass.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
            processInterface(interfaces[i]);
        }
    }

    /**
     * Interfaces not derived from IDispatch are skipped silently; a missing interface id gives a
     * warning. The type info is still created when no coclass exists; it is simply not linked.
     */
    private void processInterface(Class iface)
    {
        if (!IDispatch.class.isAssignableFrom(iface))
        {
            return;
        }

        IID iid = getInterfaceId(iface);
        if (iid == null)
        {
            showWarning("Interface " + getSimpleName(iface.getName()) + " will be not accessible (INTERFACE_IDENTIFIER field is absent or has bad format).");
            return;
        }

        // a dual interface is created if the VTBL class exists, otherwise a dispinterface
        Class vtblClass = findVtblClass(iface);
        ITypeInfoImpl typeInfo = createInterfaceTypeInfo(iface, vtblClass, iid);
        if (coClassTypeInfo != null)
        {
            UInt32 refType = new UInt32();
            coClassTypeInfo.addRefTypeInfo(typeInfo, refType);
            // The reference handle from addRefTypeInfo fills the coclass's next implemented-type
            // slot, numbered 0, 1, 2 and so on.
            coClassTypeInfo.addImplType(interfaceCount, refType.getValue());
            ++interfaceCount;
        }
    }

    /**
     * For "com.example.ICalc" this looks for "com.example.server.ICalcVTBL"; null means no such
     * class, which selects a dispinterface.
     */
    private Class findVtblClass(Class iface)
    {
        String packageName = iface.getPackage().getName();
        String className = packageName + ".server." + getSimpleName(iface.getName()) + "VTBL";

        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The kind is chosen by whether a VTBL class exists, and members are added before the GUID,
     * flags, doc string and base reference. The doc string reads, e.g., "ICalc Interface" for a
     * dual interface or "ICalc Dispinterface" otherwise; type flags are set only in the dual case.
     */
    private ITypeInfoImpl createInterfaceTypeInfo(Class iface, Class vtblClass, IID iid)
    {
        String name = getSimpleName(iface.getName());

        TypeInfoBuilder typeInfoBuilder = new TypeInfoBuilder();

        // TKIND_INTERFACE or TKIND_DISPATCH
        typeLibBuilder.createTypeInfo(name, new TypeKind(
                vtblClass != null ? 3L : 4L),
            typeInfoBuilder);

        addMembers(iface, vtblClass, typeInfoBuilder);

        typeInfoBuilder.setGuid(iid);
        // dual, nonextensible, oleautomation
        if (vtblClass != null)
        {
            typeInfoBuilder.setTypeFlags(448);
        }
        typeInfoBuilder.setDocString(name + (vtblClass != null ? " Interface" : " Dispinterface"));

        // The wrapper is made before the builder is released, so the caller can still pass it to
        // the coclass as a referenced type.
        ITypeInfoImpl typeInfo = new ITypeInfoImpl(typeInfoBuilder);

        // add IDispatch as base interface
        UInt32 refType = new UInt32();
        typeInfoBuilder.addRefTypeInfo(dispatchTypeInfo, refType);
        // Slot 0 of every generated interface holds the base interface.
        typeInfoBuilder.addImplType(0, refType.getValue());

        // Called only after every function and the base reference have been added.
        typeInfoBuilder.layOut();


        typeInfoBuilder.setAutoDelete(false);
        typeInfoBuilder.release();
        return typeInfo;
    }

    /**
     * Without a COM_SERVER_CLSID field no coclass is built; interfaces are still generated but
     * left unlinked.
     */
    private void generateCoClass()
    {
        CLSID id = getCoClassId(libInfo.srcClass);
        if (id == null)
        {
            return;
        }

        coClassTypeInfo = new TypeInfoBuilder();
        // TKIND_COCLASS
        typeLibBuilder.createTypeInfo(libInfo.className, new TypeKind(5L), coClassTypeInfo);
        coClassTypeInfo.setGuid(id);
        coClassTypeInfo.setDocString(libInfo.className + " Class");
        // TYPEFLAG_FCANCREATE
        coClassTypeInfo.setTypeFlags(2);
    }

    private void postProcessCoClass()
    {
        if (coClassTypeInfo != null)
        {
            // Runs after processInterfaces, so the coclass is laid out with every implemented
            // interface already added.
            coClassTypeInfo.layOut();
        }
    }

    private void addMembers(Class iface, Class vtblClass, TypeInfoBuilder typeInfo)
    {
        if (vtblClass == null)
        {
            addDispatchMembers(iface, typeInfo);
        }
        else
        {
            addVtblMembers(iface, vtblClass, typeInfo);
        }
    }

    /**
     * Builds the VTBL object with null meta info only to read its member list. Any exception, such
     * as a missing constructor or a failed cast, becomes a warning, and the interface keeps
     * whatever functions were added before the failure.
     */
    private void addVtblMembers(Class iface, Class vtblClass, TypeInfoBuilder typeInfo)
    {
        try
        {
            IDispatchVTBL vtblObject = (IDispatchVTBL)vtblClass.getConstructor(new Class[]{CoClassMetaInfo.class}).newInstance(
                new Object[]{null});
            Parameter[] members = vtblObject.getMembers();

            // skip IUnknown and IDispatch methods
            for (int i = 7; i < members.length; ++i)
            {
                Callback callback = (Callback)members[i];
                // parameter count of the interface method with the callback's name
                Method[] methods = iface.getMethods();
                int methodParamCount = 0;
                for (int j = 0; j < methods.length; ++j)
                {
                    Method method = methods[j];
                    if (method.getName().equals(callback.toString()))
                    {
                        methodParamCount = method.getParameterTypes().length;
                    }
                }

                // Subtracting 7 gives the first own method function index 0.
                addCallbackMethod(i - 7, typeInfo, callback, methodParamCount);
            }
        }
        catch (Exception e)
        {
            showWarning("Members of interface " + getSimpleName(iface.getName()) + " could not be added: " + e);
        }
    }

    /**
     * params[0] is not counted as a function parameter: cParams is params.length - 1, so a
     * callback with 4 parameters yields 3. It always returns true.
     */
    private boolean addCallbackMethod(int index, TypeInfoBuilder typeInfo, Callback callback, int methodParamCount)
    {
        FuncDesc fd = new FuncDesc();
        String methodName = callback.toString();
        Parameter[] params = getCallbackParameters(callback);
        // The callback has one leading parameter more than the Java method, so a further extra
        // parameter is read as the return value. For example, a Java method with 2 parameters
        // gives methodParamCount 2, and a callback with 4 parameters has 4 > 3, so its last pointer
        // parameter is flagged out, retval.
        boolean hasRetVal = params.length > methodParamCount + 1;
        fd.getMemid().setValue(-1L); // DISPID_UNKNOWN
        fd.getFunckind().setValue(1L); // FUNC_PUREVIRTUAL
        fd.getInvkind().setValue(1L); // INVOKE_FUNC
        fd.setCParams((short)(params.length - 1));
        fd.setCParamsOpt((short)0);
        fd.setOVft((short)0);
        fd.setCScodes((short)0);
        fd.getElemdescFunc().getTdesc().getVt().setValue(25L); // return type = HRESULT
        // Only the function name is filled in; the parameter name slots stay null, although
        // params.length names are declared.
        String[] names = new String[params.length];
        names[0] = methodName;
        if (params.length > 1)
        {
            // Callback parameter i goes to element i - 1, because the leading parameter has no
            // entry.
            ComplexArray array = new ComplexArray(new ElemDesc(), params.length - 1);
            for (int i = 1; i < params.length; ++i)
            {
                ElemDesc ed = new ElemDesc();
                if (params[i] instanceof Pointer)
                {
                    ed.getTdesc().getVt().setValue(26L); // pointer
                    Pointer ptr = (Pointer)params[i];
                    TypeDesc pointer = new TypeDesc();
                    // The pointed-to type comes from the class of the object the pointer
                    // references.
                    pointer.getVt().setValue(Variant.getVariantType(ptr.getReferencedObject().getClass()));
                    ed.getTdesc().setLptdesc(pointer);
                    // Only the final pointer parameter can become retval; a final non-pointer
                    // parameter stays in-only even when hasRetVal is true.
                    if (i == params.length - 1 && hasRetVal)
                    {
                        ed.getIdldesc().setWIDLFlags(10L); // out, retval
                    }
                    else
                    {
                        ed.getIdldesc().setWIDLFlags(3L); // in, out
                    }
                }
                else
                {
                    ed.getTdesc().getVt().setValue(Variant.getVariantType(params[i].getClass()));
                    ed.getIdldesc().setWIDLFlags(1L); // in
                }
                array.setElement(i - 1, ed);
            }
            // When the callback has only its leading parameter, no parameter array is attached.
            fd.getLprgelemdescParam().setReferencedObject(array);
        }
        fd.getElemdescFunc().getIdldesc().setWIDLFlags(0);
        fd.setWFuncFlags(0);
        typeInfo.addFuncDesc(index, fd);
        typeInfo.setFuncAndParamNames(index, names, params.length);

        return true;
    }

    /**
     * Any reflection failure is rethrown as IllegalStateException, which the catch in
     * addVtblMembers turns into a warning.
     */
    private Parameter[] getCallbackParameters(Callback callback)
    {
        try
        {
            // getParameters is looked up on Callback itself and made accessible.
            Method method = Callback.class.getDeclaredMethod("getParameters");
            method.setAccessible(true);
            return (Parameter[])method.invoke(callback);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read the parameters of " + callback, e);
        }
    }

    /**
     * Only methods declared by the interface itself are used, not inherited ones. addedCount
     * advances only on success, so function indices stay contiguous even when a method is skipped;
     * the indices follow the order getMethods returns.
     */
    private void addDispatchMembers(Class iface, TypeInfoBuilder typeInfo)
    {
        Method[] methods = iface.getMethods();
        int addedCount = 0;
        for (int i = 0; i < methods.length; i++)
        {
            if (!methods[i].getDeclaringClass().equals(iface))
            {
                continue;
            }
            if (addDispatchMethod(addedCount, typeInfo, methods[i]))
            {
                ++addedCount;
            }
        }
    }

    /**
     * Every Java parameter becomes an input with IDL flags 0, and the function name occupies slot
     * 0 of names, so a method with 2 parameters declares 3 names.
     */
    private boolean addDispatchMethod(int index, TypeInfoBuilder typeInfo, Method method)
    {
        FuncDesc fd = new FuncDesc();
        Class[] params = method.getParameterTypes();
        // -1 (DISPID_UNKNOWN) when no DISPID field is defined
        long memId = getDispId(method, -1);
        // A DISPID field whose value is -1 is treated the same as a missing one, and the method is
        // left out.
        if (memId == -1L)
        {
            showWarning("DISPID for " + method.getName() + " is not set. Method will be not accessible.");
            return false;
        }
        fd.getMemid().setValue(memId);
        // FUNC_DISPATCH
        fd.getFunckind().setValue(4L);
        // INVOKE_FUNC
        fd.getInvkind().setValue(1L);

        fd.setCParams((short)params.length);

        // not optional
        fd.setCParamsOpt((short)0);

        // not used
        fd.setOVft((short)0);
        // not used: scodes
        fd.setCScodes((short)0);

        // return type descriptor
        if (method.getReturnType().equals(Void.TYPE))
        {
            fd.getElemdescFunc().getTdesc().getVt().setValue(24L); // VT_VOID
        }
        else
        {
            fd.getElemdescFunc().getTdesc().getVt().setValue(Variant.getVariantType(method.getReturnType()));
        }

        // parameters type and idl flags
        String[] names = new String[params.length + 1];
        names[0] = method.getName();
        if (params.length > 0)
        {
            ComplexArray array = new ComplexArray(new ElemDesc(), params.length);
            for (int i = 0; i < params.length; ++i)
            {
                ElemDesc ed = new ElemDesc();
                ed.getTdesc().getVt().setValue(Variant.getVariantType(params[i]));
                ed.getIdldesc().setWIDLFlags(0L);
                array.setElement(i, ed);
            }
            fd.getLprgelemdescParam().setReferencedObject(array);
        }

        fd.getElemdescFunc().getIdldesc().setWIDLFlags(0L);
        // funcFlags
        fd.setWFuncFlags(0);

        typeInfo.addFuncDesc(index, fd);

        typeInfo.setFuncAndParamNames(index, names, params.length + 1);

        return true;
    }

    /**
     * The field is looked up on the server class, not on the interface: a method "add" needs a
     * public static field DISPID_add there. def is returned after logging.
     */
    private long getDispId(Method method, int def)
    {
        String fieldName = "DISPID_" + method.getName();
        Field dispidField;
        try
        {
            dispidField = libInfo.srcClass.getField(fieldName);
            // getInt also accepts byte, short and char fields by widening them; a non-numeric
            // field throws IllegalArgumentException, which is not caught here.
            return dispidField.getInt(null);
        }
        catch (NoSuchFieldException e)
        {
            logger.warn("Could not find " + fieldName + " field", e);
        }
        catch (IllegalAccessException e)
        {
            logger.warn("Could not read " + fieldName + " field", e);
        }

        return def;
    }

    /**
     * Reads the public static String field INTERFACE_IDENTIFIER; a missing or inaccessible field
     * gives null, which processInterface reports as a warning.
     */
    private IID getInterfaceId(Class iface)
    {
        try
        {
            Field interfaceIdField = iface.getField("INTERFACE_IDENTIFIER");
            String id = (String)interfaceIdField.get(null);
            return new IID(id);
        }
        catch (IllegalAccessException e)
        {
            logger.warn("Could not read INTERFACE_IDENTIFIER field", e);
            return null;
        }
        catch (NoSuchFieldException e)
        {
            logger.warn("Could not find INTERFACE_IDENTIFIER field", e);
            return null;
        }
    }

    /**
     * Reads the public static COM_SERVER_CLSID field; a missing or inaccessible field gives null,
     * and then no coclass is generated.
     */
    private CLSID getCoClassId(Class srcClass)
    {
        try
        {
            Field clsidField = srcClass.getField("COM_SERVER_CLSID");
            return (CLSID)clsidField.get(null);
        }
        catch (IllegalAccessException e)
        {
            logger.warn("Could not read COM_SERVER_CLSID field", e);
            return null;
        }
        catch (NoSuchFieldException e)
        {
            logger.warn("Could not find COM_SERVER_CLSID  field", e);
            return null;
        }
    }

    /**
     * Plain holder for the generation result; warnings holds the String messages from showWarning.
     */
    public static class TypeLibInfo
    {
        public IID iid = null;

        public int versionMajor = 1;
        public int versionMinor = 0;

        public Class srcClass = null;
        public String tlbPath = null;

        public String className = null;
        public String docString = null;

        public List warnings = new LinkedList();
    }
}
