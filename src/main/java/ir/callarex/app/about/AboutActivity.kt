package ir.callarex.app.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityAboutBinding

/** Hosts [AboutFragment] under the screen's own toolbar, whose back arrow closes it. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.aboutToolbar.setNavigationOnClickListener { finish() }
        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.aboutContainer, AboutFragment())
                .commit()
        }
    }
}
