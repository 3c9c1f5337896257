// Stand-in for Mojang DataFixerUpper: only the members this mod calls.
package com.mojang.serialization;

import java.util.Map;

/** How to build and read values of one format (JSON...): strings, numbers, booleans and string-keyed maps. */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Map<String, T>> getMapValues(T input);
}
