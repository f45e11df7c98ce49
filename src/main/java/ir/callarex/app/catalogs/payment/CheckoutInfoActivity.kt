/*
 * Shows one of four static text pages (terms, privacy, payment problems or payment guide) on a
 * full-screen layout, chosen by a string extra. The caller puts one of the companion MODE_ values
 * under EXTRA_MODE. onCreate reads it once and fills the toolbar, the heading and the body from
 * matching string resources. Any value it does not recognise falls back to the terms page, so the
 * screen never opens empty.
 */
package ir.callarex.app.catalogs.payment

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityCheckoutInfoBinding

class CheckoutInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout supplies its own toolbar, so the action bar is hidden; that toolbar's
        // navigation button just finishes the activity.
        supportActionBar?.hide()
        val binding = ActivityCheckoutInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars. The insets are returned unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.infoRoot) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            windowInsets
        }

        binding.infoToolbar.setNavigationOnClickListener { finish() }

        // Each branch writes the same title to both the toolbar and the in-page heading, so a new
        // mode must set all three views.
        when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_PRIVACY -> {
                binding.infoToolbar.title = getString(R.string.checkout_privacy_title)
                binding.infoTitle.text = getString(R.string.checkout_privacy_title)
                binding.infoBody.text = getString(R.string.checkout_privacy_body)
            }
            MODE_PAYMENT_PROBLEMS -> {
                binding.infoToolbar.title = getString(R.string.checkout_payment_problems_title)
                binding.infoTitle.text = getString(R.string.checkout_payment_problems_title)
                binding.infoBody.text = getString(R.string.checkout_payment_problems_body)
            }
            MODE_PAYMENT_GUIDE -> {
                binding.infoToolbar.title = getString(R.string.checkout_payment_guide_title)
                binding.infoTitle.text = getString(R.string.checkout_payment_guide_title)
                binding.infoBody.text = getString(R.string.checkout_payment_guide_body)
            }
            // Terms is the default for MODE_TERMS, a missing mode or an unknown one
            else -> {
                binding.infoToolbar.title = getString(R.string.checkout_terms_title)
                binding.infoTitle.text = getString(R.string.checkout_terms_title)
                binding.infoBody.text = getString(R.string.checkout_terms_body)
            }
        }
    }

    /**
     * Callers build the launching Intent with these keys and values. The modes are matched
     * exactly, so "Terms" with a capital falls through to the default.
     */
    companion object {
        const val EXTRA_MODE = "checkout_info_mode"
        const val MODE_TERMS = "terms"
        const val MODE_PRIVACY = "privacy"
        const val MODE_PAYMENT_PROBLEMS = "payment_problems"
        const val MODE_PAYMENT_GUIDE = "payment_guide"
    }
}
