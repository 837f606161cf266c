/*
 * A PathClassLoader that gets spliced in as the parent of an existing loader. installAsParent
 * creates one whose own parent is the current loader's old parent, then writes it into the current
 * loader's parent field by reflection. After that, the current loader's parent-first lookups pass
 * through loadClass. It sends the AccountType class and every com.garsadex. class to systemLoader
 * and lets all other classes follow the old chain.
 */
package com.garsadex.classloaderhook;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.Field;

import dalvik.system.PathClassLoader;

/**
 * 替换当前 ClassLoader 的 parent，使 qq邮箱的 AccountType 和 com.garsadex. 下的类由原始 classloader 加载。
 */
public class FixedClassLoader extends PathClassLoader {

    private final String accountType = "com.tencent.qqmail.account.model.AccountType";
    private final ClassLoader systemLoader;

    public FixedClassLoader(String dexPath, ClassLoader systemLoader, ClassLoader currentLoader) {
        super(dexPath, currentLoader.getParent());
        this.systemLoader = systemLoader;
    }

    public static void installAsParent(ClassLoader systemLoader, ClassLoader currentLoader) {
        // With an empty dex path this loader has no classes of its own, so super.loadClass
        // resolves only through the old parent.
        FixedClassLoader fcl = new FixedClassLoader("", systemLoader, currentLoader);
        try {
            Field parentField = ReflectionHelper.findField(currentLoader, "parent");
            // If the field lookup or write throws, the error is only logged and the current loader
            // keeps its old parent.
            parentField.set(currentLoader, fcl);
        } catch (Exception e) {
            Log.error("FixedClassLoader", "replace ClassLoader.parent failed", e);
        }
    }

    @Override
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // qq邮箱的 AccountType 使用原始 classloader 加载
        if (accountType.equals(name)) {
            Log.info("FixedClassLoader", "qqmail AccountType use system classloader");
            return systemLoader.loadClass(name);
        } else if (name != null && name.startsWith("com.garsadex.")) {
            // com.garsadex. 下的类同样交给原始 classloader
            return systemLoader.loadClass(name);
        } else {
            return super.loadClass(name, resolve);
        }
    }
}
