/*
 * Holds four static composable lambda instances that are created once when the class loads. Each
 * is built from its own key and an a_2 instance given a distinct integer, with tracked passed as
 * false to composableLambdaInstance.
 */
package app.camera3;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdas {
    public static final ComposableLambda composable1 = ComposableLambdaKt.composableLambdaInstance(-2114763061, false, new androidx.compose.runtime.changelist.a_2(2));
    public static final ComposableLambda composable2 = ComposableLambdaKt.composableLambdaInstance(1555669492, false, new androidx.compose.runtime.changelist.a_2(3));
    public static final ComposableLambda composable3 = ComposableLambdaKt.composableLambdaInstance(-1347585356, false, new androidx.compose.runtime.changelist.a_2(4));
    public static final ComposableLambda composable4 = ComposableLambdaKt.composableLambdaInstance(-230051939, false, new androidx.compose.runtime.changelist.a_2(5));
}
