package ir.callarex.app.commerce

import androidx.appcompat.app.AppCompatActivity

/**
 * Placeholder so messaging's delivery-reminder notification (AppMessagingClient) compiles. The
 * commerce hub itself (orders, gifts, partner pages) belongs to the commerce step and replaces it.
 */
class CommerceHubActivity : AppCompatActivity()
