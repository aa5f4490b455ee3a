/*
 * Creates four composable lambdas once, at class load, each under its own fixed key and all
 * untracked. Two wrap a_2 with indexes 6 and 7, and two wrap FunctionDispatcher with indexes 10
 * and 11.
 */
package app.postcard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.relight.FunctionDispatcher;

public abstract class PostcardComposables {
   public static final ComposableLambda lambda_1 =
           ComposableLambdaKt.composableLambdaInstance(980054138, false, new androidx.compose.runtime.changelist.a_2(6));
   public static final ComposableLambda lambda_2 =
           ComposableLambdaKt.composableLambdaInstance(1532213395, false, new FunctionDispatcher(10));
   public static final ComposableLambda lambda_3 =
           ComposableLambdaKt.composableLambdaInstance(1397630706, false, new FunctionDispatcher(11));
   public static final ComposableLambda lambda_4 =
           ComposableLambdaKt.composableLambdaInstance(536648222, false, new androidx.compose.runtime.changelist.a_2(7));
}
