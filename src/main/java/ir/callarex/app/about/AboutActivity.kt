package ir.callarex.app.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityAboutBinding

/** Hosts AboutFragment under its own toolbar; reached from the main drawer. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.aboutToolbar)
        supportActionBar?.setTitle(R.string.title_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.aboutToolbar.setNavigationOnClickListener { finish() }
        // A restored activity already has its fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.aboutContainer, AboutFragment())
                .commit()
        }
    }
}
