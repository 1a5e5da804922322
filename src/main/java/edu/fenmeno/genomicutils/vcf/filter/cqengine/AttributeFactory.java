/*
 * Builds CQEngine attributes that read values out of row maps keyed by attribute name.
 * buildAttribute picks a builder from the AttributeType. Scalar attributes return the map's entry
 * for the name, cast to the target type. List attributes return the stored list, or an empty list
 * when the key is absent, so a row lacking the field matches no multi-value condition.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.MultiValueAttribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttributeFactory {

    /**
     * Each AttributeType constant has its own case. The default is reached only by a constant
     * added to the enum without a case here, and a null type throws NullPointerException at the
     * switch.
     */
    public static Attribute buildAttribute(String attributeName, AttributeType attributeType) {
        Attribute attribute;
        switch (attributeType) {
            case CHARACTER:
                attribute = getCharacterAttrib(attributeName);
                break;
            case INTEGER:
                attribute = getIntegerAttrib(attributeName);
                break;
            case FLOAT:
                attribute = getFloatAttrib(attributeName);
                break;
            case STRING:
                attribute = getStringAttrib(attributeName);
                break;
            case CHARACTER_ARRAY:
                attribute = getCharacterListAttrib(attributeName);
                break;
            case INTEGER_ARRAY:
                attribute = getIntegerListAttrib(attributeName);
                break;
            case FLOAT_ARRAY:
                attribute = getFloatListAttrib(attributeName);
                break;
            case STRING_ARRAY:
                attribute = getStringListAttrib(attributeName);
                break;
            default:
                throw new RuntimeException(String.format("Unsupported attribute type: %s", attributeType.name()));
        }
        return attribute;
    }

    /**
     * The stored value must be a List of strings. The cast is unchecked, so a wrong element type
     * surfaces only when CQEngine reads an element. An absent key yields the shared immutable
     * empty list rather than null.
     */
    static MultiValueAttribute<Map, String> getStringListAttrib(final String attributeName) {
        return new MultiValueAttribute<Map, String>(attributeName) {
            @Override
            public Iterable<String> getValues(Map o, QueryOptions queryOptions) {
                return o.containsKey(attributeName) ? (List<String>) o.get(attributeName) : Collections.EMPTY_LIST;
            }
        };
    }

    /**
     * A missing key gives null under the Map contract, and a value of another type throws
     * ClassCastException at the cast.
     */
    static SimpleAttribute<Map, String> getStringAttrib(final String attributeName) {
        return new SimpleAttribute<Map, String>(attributeName) {
            @Override
            public String getValue(Map o, QueryOptions queryOptions) {
                return (String) o.get(attributeName);
            }
        };
    }

    /**
     * Same lookup as the string list variant: a List of Integer under the name, or an empty list
     * when it is absent.
     */
    static MultiValueAttribute<Map, Integer> getIntegerListAttrib(final String attributeName) {
        return new MultiValueAttribute<Map, Integer>(attributeName) {
            @Override
            public Iterable<Integer> getValues(Map o, QueryOptions queryOptions) {
                return o.containsKey(attributeName) ? (List<Integer>) o.get(attributeName) : Collections.EMPTY_LIST;
            }
        };
    }

    /**
     * Integer is one of the two types that getOptimalIndex gives a navigable index, which supports
     * range comparisons. An absent key gives null.
     */
    static SimpleAttribute<Map, Integer> getIntegerAttrib(final String attributeName) {
        return new SimpleAttribute<Map, Integer>(attributeName) {
            @Override
            public Integer getValue(Map o, QueryOptions queryOptions) {
                return (Integer) o.get(attributeName);
            }
        };
    }

    /**
     * A List of Float under the name, or an empty list when the row lacks it.
     */
    static MultiValueAttribute<Map, Float> getFloatListAttrib(final String attributeName) {
        return new MultiValueAttribute<Map, Float>(attributeName) {
            @Override
            public Iterable<Float> getValues(Map o, QueryOptions queryOptions) {
                return o.containsKey(attributeName) ? (List<Float>) o.get(attributeName) : Collections.EMPTY_LIST;
            }
        };
    }

    /**
     * Also gets a navigable index from getOptimalIndex. The stored value must be a Float, not a
     * Double, or the cast throws.
     */
    static SimpleAttribute<Map, Float> getFloatAttrib(final String attributeName) {
        return new SimpleAttribute<Map, Float>(attributeName) {
            @Override
            public Float getValue(Map o, QueryOptions queryOptions) {
                return (Float) o.get(attributeName);
            }
        };
    }

    /**
     * A List of Character under the name, or an empty list when it is absent.
     */
    static MultiValueAttribute<Map, Character> getCharacterListAttrib(final String attributeName) {
        return new MultiValueAttribute<Map, Character>(attributeName) {
            @Override
            public Iterable<Character> getValues(Map o, QueryOptions queryOptions) {
                return o.containsKey(attributeName) ? (List<Character>) o.get(attributeName) : Collections.EMPTY_LIST;
            }
        };
    }

    /**
     * getOptimalIndex gives this a hash index, since only Integer and Float attributes get a
     * navigable one.
     */
    static SimpleAttribute<Map, Character> getCharacterAttrib(final String attributeName) {
        return new SimpleAttribute<Map, Character>(attributeName) {
            @Override
            public Character getValue(Map o, QueryOptions queryOptions) {
                return (Character) o.get(attributeName);
            }
        };
    }

}
