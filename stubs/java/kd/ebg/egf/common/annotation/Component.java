// Stand-in for the EBG framework's @Component annotation (kd.ebg.egf.common.annotation), runtime-retained for the bean registry.
package kd.ebg.egf.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
}
