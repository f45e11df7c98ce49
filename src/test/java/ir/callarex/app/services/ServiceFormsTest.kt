/*
 * Hosts the support and collaboration forms, fills their fields, and submits. A bad field must be
 * flagged locally with the form's error string before anything is sent, and a valid submission
 * must show the server's confirmation. After that the support form clears its message, and the
 * collaboration form drops its phone error.
 */
package ir.callarex.app.services

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.profile.ProfileTestKit.allText
import ir.callarex.app.profile.ProfileTestKit.host
import ir.callarex.app.profile.ProfileTestKit.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ServiceFormsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Sets a form field's text by view id.
     */
    private fun View.type(id: Int, value: String) = findViewById<TextInputEditText>(id).setText(value)
    private fun View.error(id: Int) = findViewById<TextInputEditText>(id).error
    /**
     * Submits, then waits until the reply text shows anywhere under the root view.
     */
    private fun View.submitAndWaitFor(id: Int, reply: String) {
        findViewById<View>(id).performClick()
        waitUntil(reply) { allText(rootView).contains(reply) }
    }

    @Test
    fun supportRequestIsSentAndShortMessagesRefused() {
        val root = host(SupportFragment())
        root.type(R.id.supportName, "سارا")
        root.type(R.id.supportPhone, "09120000001")
        root.type(R.id.supportSubject, "پرداخت")
        root.type(R.id.supportMessage, "کوتاه")
        root.findViewById<View>(R.id.supportSubmit).performClick()
        // The short message is refused on the field itself, before any request is made.
        assertEquals(context.getString(R.string.support_message_error), root.error(R.id.supportMessage))

        // A longer message passes the length check.
        root.type(R.id.supportMessage, "خرید کتاب کامل نشد و مبلغ کم شد.")
        root.submitAndWaitFor(R.id.supportSubmit, "درخواست شما ثبت شد")
        // A sent request clears subject and message.
        assertEquals("", root.findViewById<TextView>(R.id.supportMessage).text.toString())
    }

    @Test
    fun collaborationIsSentAndRefusedWithoutPhone() {
        val root = host(CollaborationFragment())
        root.type(R.id.collaborationName, "نشر نمونه")
        // An empty phone has to be refused.
        root.type(R.id.collaborationPhone, "")
        root.type(R.id.collaborationMessage, "می‌خواهیم کتاب‌هایمان را منتشر کنیم.")
        root.findViewById<View>(R.id.collaborationSubmit).performClick()
        assertEquals(context.getString(R.string.support_phone_error), root.error(R.id.collaborationPhone))

        root.type(R.id.collaborationPhone, "09120000002")
        root.submitAndWaitFor(R.id.collaborationSubmit, "درخواست همکاری ثبت شد")
        // A successful send leaves no error on the corrected phone field.
        assertNull(root.error(R.id.collaborationPhone))
    }
}
