/*
 * An XStream subclass whose mapper never serializes members declared on Object itself. It passes
 * every other member to the wrapped mapper's normal decision.
 */
package com.synerex.libs.sys.utils.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class XStreamUnmapped extends XStream {

    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {
        return new MapperWrapper(next) {
            @Override
            public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                if (definedIn == Object.class) {
                    return false;
                }

                return super.shouldSerializeMember(definedIn, fieldName);
            }
        };
    }
}
