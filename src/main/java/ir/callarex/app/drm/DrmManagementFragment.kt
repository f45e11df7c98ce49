package ir.callarex.app.drm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ir.callarex.app.databinding.FragmentDrmManagementBinding
import ir.callarex.app.utils.viewLifecycle

/**
 * The book's LCP licence. This build's licence service refuses every licence, so there is none to
 * show, renew or return.
 */
class DrmManagementFragment : Fragment() {

    private var binding: FragmentDrmManagementBinding by viewLifecycle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDrmManagementBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.drmValueLicenseType.text = "—"
        binding.drmValueState.text = "بدون مجوز"
        binding.drmButtonRenew.isEnabled = false
        binding.drmButtonReturn.isEnabled = false
    }
}
