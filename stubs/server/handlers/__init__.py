"""Stand-in for the app's backend, for local runs and tests: the handler registry.

Each module registers its paths with @server.route when imported. A new area is one file here
plus one import line below.
"""

from . import auth  # noqa: F401  device binding, OTP sign-in, account security, profile
from . import messaging  # noqa: F401  app messaging: sync, push registration, campaign and update events, newsletter
