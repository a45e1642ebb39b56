/*
 * Builds a ClassLoaderLeakPreventor for each protected class loader. The constructor registers the
 * shipped initiators and clean-ups, callers may append their own with addPreInitiator and
 * addCleanUp, and each newLeakPreventor call hands the new preventor freshly ordered copies of
 * both lists together with the shared leak-safe loader. The ordering is redone on every call by
 * order and mustWait, which honour MustBeAfter constraints and otherwise keep registration order.
 * A preventor made earlier does not see registrations added later, because it holds its own
 * copies.
 */
package cn.talreren.classloader.leak.prevention;

import cn.talreren.classloader.leak.prevention.cleanup.AlibabaDubboCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.AlibabaFastjsonCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.ApacheCommonsBeanutilsCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.BeanIntrospectorCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.BeanValidationCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.FinalizerReferentCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.JdkComSunXmlInternalBindV2InjectorCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.JdkDefaultMXBeanMappingFactoryCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.JdkJceSecurityCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.JdkMXBeanIntrospectorCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.JdkObjectStreamClassCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.OgnlRuntimeCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringAbstractClassGeneratorCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringAnnotationUtilsCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringDefaultListableBeanFactoryCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringPropertyCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringResolvableTypeCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.SpringSerializableTypeWrapperCleanUp;
import cn.talreren.classloader.leak.prevention.cleanup.ThreadLocalWithMapValueCleanUp;
import cn.talreren.classloader.leak.prevention.preinit.AlibabaFastjsonInitiator;
import cn.talreren.classloader.leak.prevention.preinit.DocumentBuilderFactoryInitiator;
import cn.talreren.classloader.leak.prevention.preinit.JdbcDriversInitiator;
import cn.talreren.classloader.leak.prevention.preinit.SecurityProvidersInitiator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered initiators and clean-ups, every shipped one included, and makes a
 * ClassLoaderLeakPreventor for each protected class loader.
 */
public class ClassLoaderLeakPreventorFactory {

    /**
     * Shared by every preventor this factory makes; only the protected loader differs between
     * them.
     */
    private final ClassLoader leakSafeClassLoader;

    /**
     * Registration order is the default run order, so the shipped entries added by the constructor
     * come before anything a caller appends, unless a MustBeAfter constraint moves them.
     */
    private final List<PreClassLoaderInitiator> preInitiators = new ArrayList<PreClassLoaderInitiator>();
    private final List<ClassLoaderPreMortemCleanUp> cleanUps = new ArrayList<ClassLoaderPreMortemCleanUp>();

    /**
     * Uses the class loader of this factory as the leak-safe loader.
     */
    public ClassLoaderLeakPreventorFactory() {
        // The default the tests rely on: the initiator test expects the context loader seen during
        // initiators to be exactly this factory's own loader.
        this(ClassLoaderLeakPreventorFactory.class.getClassLoader());
    }

    public ClassLoaderLeakPreventorFactory(ClassLoader leakSafeClassLoader) {
        this.leakSafeClassLoader = leakSafeClassLoader;

        // The initiators and clean-ups below are registered before any caller can add more, so a
        // custom entry lands after all of them in registration order.
        addPreInitiator(new AlibabaFastjsonInitiator());
        addPreInitiator(new DocumentBuilderFactoryInitiator());
        addPreInitiator(new JdbcDriversInitiator());
        addPreInitiator(new SecurityProvidersInitiator());

        addCleanUp(new AlibabaDubboCleanUp());
        addCleanUp(new AlibabaFastjsonCleanUp());
        addCleanUp(new ApacheCommonsBeanutilsCleanUp());
        addCleanUp(new BeanIntrospectorCleanUp());
        addCleanUp(new BeanValidationCleanUp());
        addCleanUp(new FinalizerReferentCleanUp());
        addCleanUp(new JdkComSunXmlInternalBindV2InjectorCleanUp());
        addCleanUp(new JdkDefaultMXBeanMappingFactoryCleanUp());
        addCleanUp(new JdkJceSecurityCleanUp());
        addCleanUp(new JdkMXBeanIntrospectorCleanUp());
        addCleanUp(new JdkObjectStreamClassCleanUp());
        addCleanUp(new OgnlRuntimeCleanUp());
        addCleanUp(new SpringAbstractClassGeneratorCleanUp());
        addCleanUp(new SpringAnnotationUtilsCleanUp());
        addCleanUp(new SpringDefaultListableBeanFactoryCleanUp());
        addCleanUp(new SpringPropertyCleanUp());
        addCleanUp(new SpringResolvableTypeCleanUp());
        addCleanUp(new SpringSerializableTypeWrapperCleanUp());
        addCleanUp(new ThreadLocalWithMapValueCleanUp());
    }

    public void addPreInitiator(PreClassLoaderInitiator preInitiator) {
        preInitiators.add(preInitiator);
    }

    public void addCleanUp(ClassLoaderPreMortemCleanUp cleanUp) {
        cleanUps.add(cleanUp);
    }

    public ClassLoaderLeakPreventor newLeakPreventor(ClassLoader classLoader) {
        // Both lists are ordered afresh on each call, so a MustBeAfter cycle among the registered
        // entries surfaces here as an IllegalStateException rather than at registration time.
        return new ClassLoaderLeakPreventor(leakSafeClassLoader, classLoader, order(preInitiators), order(cleanUps));
    }

    /**
     * Each round takes the first element, in the order of registration, that no longer waits for
     * another: a MustBeAfter waits while an instance of a class named by its mustBeBeforeMe is
     * still unplaced. So the rest keep their order of registration.
     */
    private static <T> List<T> order(List<T> registered) {
        // Works on a copy, so the factory's registration list is never reordered or emptied.
        List<T> remaining = new ArrayList<T>(registered);
        List<T> ordered = new ArrayList<T>();
        // Example with Later after Named, registered as [Later, Failing, Named, Last]: round one
        // skips Later (Named remains) and takes Failing; round two skips Later and takes Named;
        // round three takes Later; round four takes Last. The result is [Failing, Named, Later,
        // Last].
        while (!remaining.isEmpty()) {
            int next = 0;
            // Each round rescans from the front, so the work grows roughly with the square of the
            // list length times the number of named classes.
            while (next < remaining.size() && mustWait(remaining.get(next), remaining)) {
                next++;
            }
            // Every remaining element is waiting, for example A after B and B after A, or two
            // instances of one class whose mustBeBeforeMe names that same class.
            if (next == remaining.size()) {
                throw new IllegalStateException("MustBeAfter cycle among " + remaining);
            }
            // Removing shifts later elements left, and the next round starts again from index zero
            // so an element released by this placement is found.
            ordered.add(remaining.remove(next));
        }
        return ordered;
    }

    private static boolean mustWait(Object element, List<?> remaining) {
        // Elements without MustBeAfter never wait and keep their registration position relative to
        // one another.
        if (!(element instanceof MustBeAfter)) {
            return false;
        }
        // isInstance matches subclasses and implementations too, so naming an interface makes the
        // element wait for every remaining implementation of it.
        for (Class<?> before : ((MustBeAfter<?>) element).mustBeBeforeMe()) {
            for (Object other : remaining) {
                // The identity check stops an element from waiting on itself when it names its own
                // class.
                if (other != element && before.isInstance(other)) {
                    return true;
                }
            }
        }
        // A named class with no remaining instance, whether already placed or never registered,
        // does not hold the element back.
        return false;
    }
}
