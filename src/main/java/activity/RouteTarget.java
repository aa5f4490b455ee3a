/*
 * Names a route by a kind and a non-null id. toUri yields the logical lumaq URI that
 * RouteConfig.findRoute matches configured routes against; equality and hashing use both fields.
 */
package activity;

import java.util.Objects;

/**
 * typed 路由目标（handlerId + params）。
 */
public final class RouteTarget {

    public final String kind;
    public final String id;

    /**
     * @param kind 路由类型
     * @param id   标识符
     */
    public RouteTarget(String kind, String id) {
        this.kind = kind;
        // A null id throws immediately, so toUri and findRoute never meet a null id.
        this.id   = Objects.requireNonNull(id);
    }

    /** 转换为逻辑 URI 字符串形式。 */
    public final String toUri() {
        final String path = "op/event" + "/" + this.id;
        return "lumaq://" + path;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof RouteTarget)) {
            return false;
        }
        RouteTarget other = (RouteTarget) obj;
        // Two targets with the same id but different kinds are unequal, although their URIs are
        // identical.
        return this.kind.equals(other.kind)
                && this.id.equals(other.id);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.kind, this.id);
    }
}
