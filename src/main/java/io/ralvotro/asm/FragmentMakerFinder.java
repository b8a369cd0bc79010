/*
 * Instruments fragment subclasses. A class qualifies when its superclass or an interface is one of
 * the support, androidx or platform Fragment types resolved through MappingDecoder, and the class
 * itself lies outside android and the app packages. getVisitor wraps the listed lifecycle methods
 * with FragmentVisitor and marks in lifeCycle which of four tracked callbacks the class declares.
 * visitEnd then generates each tracked callback still unmarked, using FragmentMakerVisitor.
 * Because lifeCycle is shared across calls, init must run before each class and visitEnd after all
 * its methods.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FragmentMakerFinder implements Finder {
    /**
     * Keys are the four callbacks that get generated when missing; a value turns true once the
     * class is seen to declare that method.
     */
    HashMap<String, Boolean> lifeCycle = new HashMap<String, Boolean>();

    /**
     * Without this reset, a callback marked in one class would stay true and suppress generation
     * in the next class.
     */
    public void init() {
        lifeCycle.clear();
        lifeCycle.put("onCreate", false);
        lifeCycle.put("onCreateView", false);
        lifeCycle.put("onStart", false);
        lifeCycle.put("onResume", false);
    }

    /**
     * getVisitor and visitEnd pass the superclass or one interface at a time as superName.
     */
    public boolean find(String name, String superName, String[] interfaces) {
        if(checkFragmentClass(superName)) {
            if(!checkAndroidClass(name)) {
                Logger.d("SuperClass name", superName);
                return true;
            }
        }
        return false;
    }

    private boolean checkFragmentClass(String name){
        if(name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/Fragment"))||
                name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/DialogFragment"))||
                name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/ListFragment"))
                || name.equals(MappingDecoder.getInstance().findClass("android/support/v4/app/PreferenceFragment"))
                || name.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app/Fragment"))
                || name.equals(MappingDecoder.getInstance().findClass("android/app/Fragment"))) {
            Logger.d("Fragment class", name);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Unlike the event finder's check, this one also excludes the androidx fragment package; e.g.
     * "com/app/HomeFragment" yields package "com/app" and stays eligible.
     */
    private boolean checkAndroidClass(String name){
        String[] steps = name.split("/");
        if(steps[0].equals("android")) {
            return true;
        }

        // A class in the default package has the package name "".
        String packageName = name.substring(0, Math.max(name.lastIndexOf("/"), 0));
        if(packageName.equals(MappingDecoder.getInstance().findClass("android/support/v7/app")) || packageName.equals(MappingDecoder.getInstance().findClass("android/support/v4/app")) || packageName.equals(MappingDecoder.getInstance().findClass("androidx/fragment/app"))){
            return true;
        }

        return false;
    }

    private boolean checkMethod(String methodName, String[] methods) {
        for (String method : methods) {
            if (methodName.equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only membership matters here, so order is irrelevant. onActivityCreated and
     * onViewStateRestored are wrapped but not tracked, so they are never generated.
     */
    private String[] getFragmentMethod() {
        List<String> methodList = new ArrayList<String>();
        methodList.add("onCreate");
        methodList.add("onCreateView");
        methodList.add("onActivityCreated");
        methodList.add("onViewStateRestored");
        methodList.add("onStart");
        methodList.add("onResume");

        String[] methodArray = new String[methodList.size()];
        methodList.toArray(methodArray);
        return methodArray;
    }

    @Override
    public MethodVisitor getVisitor(String[] interfaces, String className, String superName, int access, String name, String desc, MethodVisitor mv) {
        // Only the method name is checked, so any overload with one of these names is wrapped and
        // marked as declared.
        if(find(className, superName, interfaces) && checkMethod(name, getFragmentMethod())) {
            Logger.d("Fragment Inject", className + ", Method : " + name);
            setVisited(name);
            return new FragmentVisitor( className, access, name, desc, mv);
        }else {
            for(String interfaceName: interfaces) {
                if (find(className, interfaceName, interfaces) && checkMethod(name, getFragmentMethod())) {
                    Logger.d("Fragment Inject", className + ", Method : " + name);
                    setVisited(name);
                    return new FragmentVisitor( className, access, name, desc, mv);
                }
            }
        }

        return mv;
    }

    @Override
    public void visitEnd(ClassVisitor cv, String className, String superClass, String[] interfaces) {
        boolean visited = false;
        if(find(className, superClass, interfaces) ) {
            makeVisit(cv, className, superClass);
            visited = true;
        }
        for(String interfaceName: interfaces) {
            if(find(className, interfaceName, interfaces) && (!visited)) {
                makeVisit(cv, className, superClass);
                visited = true;
            }
        }
        cv.visitEnd();
    }

    protected void setVisited(String name) {
        // Names outside the four tracked callbacks fall through; replace only changes keys already
        // present, so unknown names never enter the map.
        switch (name) {
            case "onCreate" :
            case "onCreateView" :
            case "onStart" :
            case "onResume" :
                lifeCycle.replace(name, true);
                break;
        }
    }

    /**
     * For each unmarked callback, emits a public method. onCreate takes a Bundle, onCreateView
     * takes inflater, container and Bundle and returns a View, and onStart and onResume keep
     * "()V". HashMap key order decides the order in which methods are generated.
     */
    protected void makeVisit(ClassVisitor cv, String className, String superClass) {
        Set<String> cycleNames = lifeCycle.keySet();
        for(String cycleName: cycleNames) {
            if(!lifeCycle.get(cycleName)) {
                String desc = "()V";
                switch (cycleName) {
                    case "onCreate":
                        desc = MappingDecoder.getInstance().decodeDesc("(Landroid/os/Bundle;)V");
                        break;
                    case "onCreateView":
                        desc = MappingDecoder.getInstance().decodeDesc("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;");
                        break;
                }
                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, cycleName, desc, null, null);
                FragmentMakerVisitor lifecyclemv = new FragmentMakerVisitor(className, Opcodes.ACC_PUBLIC, cycleName, superClass, desc, mv);
                lifecyclemv.visitCode();
                // onCreateView ends with ARETURN because its descriptor returns a View; the void
                // callbacks end with RETURN.
                if(cycleName.equals("onCreateView")) {
                    lifecyclemv.visitInsn(Opcodes.ARETURN);
                }else {
                    lifecyclemv.visitInsn(Opcodes.RETURN);
                }
                lifecyclemv.endMethod();
            }
        }
    }
}
