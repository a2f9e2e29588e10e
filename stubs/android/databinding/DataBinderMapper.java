// Stand-in for android.databinding.DataBinderMapper of the Android data binding library, which is
// not part of this build. Only what jp.co.mellenex.grimms.DataBinderMapperImpl overrides.
package android.databinding;

import java.util.List;

/**
 * Maps one module's layouts to their bindings. A module's mapper names the mappers of the modules
 * it depends on.
 */
public abstract class DataBinderMapper {

    /**
     * The mappers of the modules this module depends on.
     * @return the mappers, empty when the module depends on none
     */
    public abstract List<DataBinderMapper> collectDependencies();
}
