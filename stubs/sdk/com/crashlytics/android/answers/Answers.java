// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers analytics kit): a kit
// that is started and given nothing further.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
