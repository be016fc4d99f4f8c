/*
 * Sealed result of one delete: deleted, not deleted, or needing consent through an IntentSender.
 */
package com.melbenia.dailycalendar

import android.content.IntentSender

/** 一次删除的结果。 */
internal sealed interface DeleteAttempt {
    data object Deleted : DeleteAttempt
    data object NotDeleted : DeleteAttempt
    data class NeedsConsent(val intentSender: IntentSender) : DeleteAttempt
}
