/*
 * Supplies the data binding framework with this package's mapper, whose collectDependencies
 * returns a new one-element list holding the base adapters library's mapper, so that library's
 * bindings are resolved as well.
 */
package jp.co.mellenex.grimms;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray EMPTY_KEYS = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> dataBinderMappers = new ArrayList<>(1);
        dataBinderMappers.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dataBinderMappers;
    }
}
