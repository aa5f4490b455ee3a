/*
 * Adapts a Network or ValueGraph lookup to a Guava Function with one fixed argument. Type 0 maps
 * an edge to its endpoint opposite the fixed node; any other type maps a node to the value of the
 * edge from the fixed node, or null.
 */
package com.google.common.graph;

import com.google.common.base.Function;

public final class j_2 implements Function<Object, Object> {
    public final Object argument;
    public final Object owner;
    public final int type;

    public j_2(Object ownerArg, Object argumentArg, int typeArg) {
        type = typeArg;
        owner = ownerArg;
        argument = argumentArg;
    }

    @Override
    public final Object apply(Object input) {
        switch (type) {
            case 0:
                Network network = (Network) owner;
                return network.incidentNodes(input).adjacentNode(argument);
            default:
                ValueGraph value = (ValueGraph) owner;
                return value.edgeValueOrDefault(argument, input, null);
        }
    }
}
