// Stand-in for com.android.databinding.library.baseAdapters.DataBinderMapperImpl, the mapper of
// the data binding library's base adapters module, which is not part of this build. Only what
// jp.co.mellenex.grimms.DataBinderMapperImpl calls: its constructor, as a DataBinderMapper.
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

import java.util.Collections;
import java.util.List;

/**
 * The base adapters module's mapper. The module depends on no other module.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
