/*
 * A singleton created eagerly that builds a SoftKeyboard from a resource id, using a new
 * KeyboardLoader on each call. It returns null when no context is given.
 */
package inputmethod;

import android.content.Context;

import com.mibeto.inputmethod.keyboard.SoftKeyboard;

/**
 * 键盘工厂类
 *  */
public class KeyboardFactory {

    //自身引用
    private static KeyboardFactory instance = new KeyboardFactory();

    //私有构造函数,不让New
    private KeyboardFactory() {

    }

    //公有得获取实例的方法
    public final static KeyboardFactory getInstance() {
        return instance;
    }
    
    public SoftKeyboard createKeyboard(Context context, int keyboardCodeResId) {
        if(context != null){
             return new KeyboardLoader(context).loadKeyboard(keyboardCodeResId);
        } else{
            return null;
        }
    }
}
