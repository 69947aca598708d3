/*
 * Wraps an implementation class as a container bean registered under a given type, in the
 * dependent scope. The constructor builds the bean types from the implementation's type closure
 * and falls back to @Default and @Any when no qualifiers are given. create and destroy both go
 * through one InjectionTarget, which is built from the annotated type on first use. The bean has
 * no name and no stereotypes, and it is not an alternative.
 */
package com.bea.wcp.diameter.extension;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.enterprise.util.AnnotationLiteral;

/**
 * A bean an extension adds for a type: instances of the implementing class, made, injected and
 * initialized by the container, in the dependent scope.
 */
class BaseBean<T> implements Bean<T> {

    private final BeanManager bm;
    private final Class<?> type;
    private final AnnotatedType<T> annotatedType;
    private final Set<Type> types = new HashSet<Type>();
    private final Set<Annotation> qualifiers;
    /**
     * Stays null until the first create or destroy calls getTarget. It is volatile so that a
     * target set on one thread is seen by the others.
     */
    private volatile InjectionTarget<T> target;

    private BaseBean(BeanManager bm, Class<?> type, AnnotatedType<T> annotatedType, Set<Annotation> qualifiers) {
        this.bm = bm;
        this.type = type;
        this.annotatedType = annotatedType;
        // The type as the implementation declares it (with its type arguments), and Object.
        for (Type t : annotatedType.getTypeClosure()) {
            // For example, with type List and an implementation declaring List<String>, that
            // entry's raw type is List, so List<String> is kept. Entries of other raw types, such
            // as the implementation class itself, are dropped.
            Class<?> raw = (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
            if (raw == type) {
                types.add(t);
            }
        }
        // The raw type and Object are added even when the closure already holds them, and the set
        // drops the duplicates.
        types.add(type);
        types.add(Object.class);
        if (qualifiers == null) {
            Set<Annotation> q = new HashSet<Annotation>();
            // Empty anonymous subclasses give annotation instances of @Default and @Any. A
            // non-null set from the caller is stored as given.
            q.add(new AnnotationLiteral<Default>() {});
            q.add(new AnnotationLiteral<Any>() {});
            this.qualifiers = q;
        } else {
            this.qualifiers = qualifiers;
        }
    }

    /**
     * @param qualifiers the bean's qualifiers, or null for @Default and @Any
     */
    static Bean<?> create(BeanManager bm, Class<?> type, Class<?> impl, Set<Annotation> qualifiers) {
        // The unchecked cast lets one raw bean serve any implementation. The bean class is impl,
        // while the type it is registered under is type.
        return new BaseBean<Object>(bm, type, (AnnotatedType<Object>) bm.createAnnotatedType(impl), qualifiers);
    }

    /**
     * Made on first use: the container's injection services are ready only once discovery ends.
     */
    private InjectionTarget<T> getTarget() {
        if (target == null) {
            target = bm.createInjectionTarget(annotatedType);
        }
        return target;
    }

    public T create(CreationalContext<T> ctx) {
        InjectionTarget<T> it = getTarget();
        // The order matters: produce builds the instance, inject fills its injection points, and
        // postConstruct runs its callbacks, so the caller gets a fully initialized object.
        T instance = it.produce(ctx);
        it.inject(instance, ctx);
        it.postConstruct(instance);
        return instance;
    }

    public void destroy(T instance, CreationalContext<T> ctx) {
        InjectionTarget<T> it = getTarget();
        // preDestroy callbacks run before dispose, and releasing the context then frees the
        // dependent objects made for this instance.
        it.preDestroy(instance);
        it.dispose(instance);
        ctx.release();
    }

    public Set<Type> getTypes() {
        return types;
    }

    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    public Class<? extends Annotation> getScope() {
        return Dependent.class;
    }

    public String getName() {
        return null;
    }

    public Set<Class<? extends Annotation>> getStereotypes() {
        return Collections.emptySet();
    }

    public boolean isAlternative() {
        return false;
    }

    public Class<?> getBeanClass() {
        return annotatedType.getJavaClass();
    }

    public Set<InjectionPoint> getInjectionPoints() {
        return Collections.emptySet();
    }

    public boolean isNullable() {
        return false;
    }

    @Override
    public String toString() {
        return "BaseBean[" + type.getName() + " by " + annotatedType.getJavaClass().getName() + "]";
    }
}
