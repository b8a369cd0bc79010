/*
 * Rewrites one compiled class so that HTTP connection calls go through a static wrapper method.
 * beforeInject gives GlobalTransformer a table of call sites to replace. inject then runs
 * GlobalTransformer.doTransform on the class file at buildLocation + "/" + targetClass, so the
 * table must be set before inject runs.
 */
package io.ralvotro.injector;

import io.ralvotro.asm.CheckList;
import io.ralvotro.asm.GlobalTransformer;
import io.ralvotro.asm.InjectMethod;

import java.io.File;
import java.util.HashMap;

import org.objectweb.asm.Opcodes;

public class GlobalInjector extends BaseGlobalInjector {
    public GlobalInjector(String className, String buildLocation) {
        super(className, buildLocation);
    }

    protected void beforeInject() {
        GlobalTransformer.setGlobalCheck(getInjectCheckList());
    }

    @Override
    protected void inject() {
        File classFile = new File(buildLocation + "/" + targetClass);
        GlobalTransformer.doTransform(classFile);
    }

    @Override
    protected void afterInject() {

    }


    /**
     * Each key names a call site by opcode, owner class, method name and descriptor. All five keys
     * map to the same InjectMethod, a static call to ConnectionWrapper.wrap that takes an
     * HttpURLConnection and returns a URLConnection.
     */
    private HashMap<CheckList, InjectMethod> getInjectCheckList() {
        HashMap<CheckList, InjectMethod> globalCheck = new HashMap<CheckList, InjectMethod>();

        InjectMethod injectHttpMethod = new InjectMethod();
        injectHttpMethod.opcode = Opcodes.INVOKESTATIC;
        injectHttpMethod.className = "io/ralvotro/core/http/ConnectionWrapper";
        injectHttpMethod.methodName = "wrap";
        injectHttpMethod.desc = MappingDecoder.getInstance().decodeDesc("(Ljava/net/HttpURLConnection;)Ljava/net/URLConnection;");
        // Owner names and descriptors pass through MappingDecoder, which MapUploadAction
        // initialises from the build's mapping.txt, so they can follow renamed classes once a
        // mapping is loaded.
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/net/URL"), "openConnection", MappingDecoder.getInstance().decodeDesc("()Ljava/net/URLConnection;")), injectHttpMethod);
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/net/URL"), "openConnection", MappingDecoder.getInstance().decodeDesc("(Ljava/net/Proxy;)Ljava/net/URLConnection;")), injectHttpMethod);
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkHttpClient"), "open", MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")), injectHttpMethod);
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkHttpClient"), "open", MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/HttpURLConnection;")), injectHttpMethod);
        globalCheck.put(new CheckList(Opcodes.INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("com/squareup/okhttp/OkUrlFactory"), "open", MappingDecoder.getInstance().decodeDesc("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")), injectHttpMethod);


        return globalCheck;

    }


}
