/*
 * Picks the view-listener callbacks that EventVisitor should wrap. A class qualifies when it lies
 * outside the android package and the two support app packages, and its superclass or one of its
 * interfaces equals one of five View listener types as resolved through MappingDecoder. A method
 * qualifies when its name is that listener's callback. getVisitor is the per-method entry point
 * and uses find, getEventMethod and checkMethod; init and visitEnd do nothing.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class EventFinder implements Finder {
    /**
     * No per-class state is kept, so there is nothing to reset.
     */
    public void init() {

    }

    /**
     * Tests one candidate supertype at a time; getVisitor passes the superclass first and then
     * each interface in turn as superName.
     */
    public boolean find(String name, String superName, String[] interfaces) {
        // Framework classes are rejected before any listener comparison, so listener types inside
        // those packages never match.
        if(!checkAndroidClass(name)) {
            if (superName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnClickListener"))
                    || superName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnLongClickListener"))
                    || superName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnFocusChangeListener"))
                    || superName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnKeyListener"))
                    || superName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnTouchListener"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "android/view/View" has first segment "android" and returns true at once, while
     * "com/app/Main" yields package "com/app", which is then compared with the resolved support
     * app packages.
     */
    private boolean checkAndroidClass(String name){
        String[] steps = name.split("/");
        if(steps[0].equals("android")) {
            return true;
        }

        // A class in the default package has the package name "".
        String packageName = name.substring(0, Math.max(name.lastIndexOf("/"), 0));
        if(packageName.equals(MappingDecoder.getInstance().findClass("android/support/v7/app")) || packageName.equals(MappingDecoder.getInstance().findClass("android/support/v4/app"))){
            return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive membership test; an empty array always gives false.
     */
    private boolean checkMethod(String methodName, String[] methods) {
        for (String method : methods) {
            if (methodName.equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a listener type to its single callback name, e.g. OnKeyListener to {"onKey"}; any other
     * type yields an empty array, so checkMethod fails and no visitor is made.
     */
    private String[] getEventMethod(String eventName) {
        List<String> methodList = new ArrayList<String>();
        if (eventName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnClickListener"))) {
            methodList.add("onClick");
        } else if (eventName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnLongClickListener"))) {
            methodList.add("onLongClick");
        } else if (eventName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnFocusChangeListener"))) {
            methodList.add("onFocusChange");
        } else if (eventName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnKeyListener"))) {
            methodList.add("onKey");
        } else if (eventName.equals(MappingDecoder.getInstance().findClass("android/view/View$OnTouchListener"))) {
            methodList.add("onTouch");
        }

        String[] methodArray = new String[methodList.size()];
        methodList.toArray(methodArray);
        return methodArray;
    }

    @Override
    public MethodVisitor getVisitor(String[] interfaces, String className, String superName, int access, String name, String desc, MethodVisitor mv) {
        // The superclass is tried first. Otherwise interfaces are tried in declaration order, and
        // the first one whose callback name equals the method name wins.
        if(find(className, superName, interfaces) && checkMethod(name, getEventMethod(superName))) {
            return new EventVisitor(className, access, name, desc, mv);
        }else {
            for(String interfaceName: interfaces) {
                if (find(className, interfaceName, interfaces) && checkMethod(name, getEventMethod(interfaceName))) {
                    Logger.d("Event Inject", className + ", Method : " + name);
                    return new EventVisitor(className, access, name, desc, mv);
                }
            }
        }
        // Methods that match nothing keep the original visitor, so their code passes through
        // unchanged.
        return mv;
    }

    /**
     * No methods are added at the end of a class.
     */
    @Override
    public void visitEnd(ClassVisitor cv, String name, String superName, String[] interfaces) {

    }
}
