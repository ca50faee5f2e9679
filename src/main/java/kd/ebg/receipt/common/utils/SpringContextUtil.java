/*
 * Acts as a small dependency container: getBean resolves a type to one shared instance, builds it
 * through its no-argument constructor, and fills its @Autowired fields, which may call getBean
 * again. Abstract types are matched against a component list that is found once, by scanning the
 * class path under the base package in jar entries or directory trees. All state sits in static
 * fields and only getBean is synchronized. The private helpers are reached only through getBean,
 * so resolving a bean, including its whole injection chain, runs under that one lock.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.annotation.Service;

/**
 * 模块的 bean 容器：每个 bean 类只创建一次，并注入 @Autowired 字段（List&lt;X&gt; 字段注入所有实现 X 的 bean）。
 * 组件为 kd.ebg 包下标注 @Component 或 @Service 的类；其他具体类按需创建。接口或抽象类取第一个实现它的组件，无实现时返回null。
 */
public class SpringContextUtil {
    private static final String BASE_PACKAGE = "kd/ebg";
    /**
     * Maps both requested types and concrete classes to their instance, so an interface and its
     * implementing class point at the same object.
     */
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();
    /**
     * Null until the first scan; after that the same list is reused and never refreshed.
     */
    private static List<Class<?>> components;

    public static synchronized <T> T getBean(Class<T> type) {
        Object bean = BEANS.get(type);
        if (bean == null) {
            Class<?> impl = type;
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                // findFirst follows scan order, so when several components implement the type, the
                // one chosen depends on class path and entry order.
                impl = components().stream().filter(type::isAssignableFrom).findFirst().orElse(null);
                if (impl == null) {
                    return null;
                }
            }
            // The concrete class may already be cached under its own key from an earlier request,
            // and reusing that entry keeps one instance per class.
            bean = BEANS.containsKey(impl) ? BEANS.get(impl) : create(impl);
            BEANS.put(type, bean);
        }
        return type.cast(bean);
    }

    private static Object create(Class<?> impl) {
        Object bean;
        try {
            bean = impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + impl.getName(), e);
        }
        // Registering the bean before injection lets a cycle such as A needs B needs A receive
        // this partly filled instance instead of recursing without end.
        BEANS.put(impl, bean);
        // Superclasses are walked as well, so inherited @Autowired fields get filled; Object's
        // fields are skipped.
        for (Class<?> c = impl; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Autowired.class)) {
                    inject(bean, field);
                }
            }
        }
        return bean;
    }

    private static void inject(Object bean, Field field) {
        Object value;
        if (List.class.isAssignableFrom(field.getType())) {
            // Requires the field to be declared as List<X> with a plain class X, because a raw
            // List or a wildcard argument fails these casts.
            Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            List<Object> beans = new ArrayList<>();
            for (Class<?> component : components()) {
                if (element.isAssignableFrom(component)) {
                    // Each match goes through getBean, so list members are the same shared
                    // instances a direct request returns.
                    beans.add(getBean(component));
                }
            }
            value = beans;
        } else {
            // A non-list field gets null when its type is an interface or abstract class that no
            // component implements.
            value = getBean(field.getType());
        }
        try {
            // Needed so that private fields can be written.
            field.setAccessible(true);
            field.set(bean, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot inject " + field, e);
        }
    }

    private static List<Class<?>> components() {
        if (components == null) {
            List<Class<?>> found = new ArrayList<>();
            ClassLoader loader = SpringContextUtil.class.getClassLoader();
            try {
                // getResources returns every class-path root that holds the base directory, so
                // classes spread across several jars or folders are all scanned.
                Enumeration<URL> roots = loader.getResources(BASE_PACKAGE);
                while (roots.hasMoreElements()) {
                    for (String name : classNames(roots.nextElement())) {
                        try {
                            // Passing false loads the class without running its static
                            // initializers.
                            Class<?> c = Class.forName(name, false, loader);
                            if (c.isAnnotationPresent(Component.class) || c.isAnnotationPresent(Service.class)) {
                                found.add(c);
                            }
                        } catch (LinkageError | ClassNotFoundException e) {
                            // 无法加载的类不是组件
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("cannot scan " + BASE_PACKAGE, e);
            }
            components = found;
        }
        return components;
    }

    private static List<String> classNames(URL root) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        // For a jar root, the whole jar's entry list is read and filtered by the package prefix.
        if ("jar".equals(root.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            for (Enumeration<JarEntry> entries = connection.getJarFile().entries(); entries.hasMoreElements(); ) {
                String entry = entries.nextElement().getName();
                if (entry.startsWith(BASE_PACKAGE) && entry.endsWith(".class")) {
                    // Strips the 6-character ".class" suffix and turns slashes into dots, so
                    // "kd/ebg/x/A.class" becomes "kd.ebg.x.A".
                    names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                }
            }
        } else {
            Path dir = Paths.get(root.toURI());
            // The root points at the kd/ebg directory, so two levels up is the class-path root,
            // and paths relative to it become package names.
            Path base = dir.getParent().getParent();
            // try-with-resources closes the directory walk stream.
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String relative = base.relativize(p).toString();
                    names.add(relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.'));
                });
            }
        }
        return names;
    }
}
