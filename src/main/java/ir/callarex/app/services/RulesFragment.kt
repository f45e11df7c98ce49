package ir.callarex.app.services

import androidx.fragment.app.Fragment
import ir.callarex.app.R

/** بخش قوانین در خدمات */
class RulesFragment : Fragment(R.layout.fragment_rules)
