/*
 * Adapts a dynamic-proxy callback for a popup window into the abstract onComplete(int, String).
 * invoke reacts only to calls named onComplete: it reads the public int id field of the action
 * object passed first and forwards it with the second argument as extra. The Action class and its
 * id field are looked up once in the static initializer and shared by all instances. invoke
 * returns null for every call.
 */
package com.syrotro.gcloud.msdk.core.popup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class MSDKPopupCallbackProxy implements InvocationHandler {

    private static final String METHOD_COMPLETE = "onComplete";
    public static int ACTION_SKIP = 0;
    public static int ACTION_COMMIT = 1;
    public static int ACTION_CANCEL = 2;
    public static int ACTION_ERROR = -1;
    /**
     * Resolved once when the class loads; invoke reads ids through idField.
     */
    private static Class actionClazz;
    private static Field idField;

    static {
        try {
            actionClazz = Class.forName("com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback$Action");
            idField = actionClazz.getField("id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public abstract void onComplete(int action, String extra);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException {
        switch (method.getName()) {
            case METHOD_COMPLETE:
                // Calls with null or fewer than two arguments are ignored and still return null.
                if (args != null && args.length >= 2) {
                    Object obj = args[0];
                    // The first argument is an Action instance; its id is read by reflection and
                    // unboxed from Integer.
                    int id = (Integer) idField.get(obj);
                    String extra = (String) args[1];
                    onComplete(id, extra);
                }
                break;
        }
        return null;
    }
}
