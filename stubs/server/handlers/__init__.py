"""Stand-in for the app's backend, for local runs and tests: the handler registry.

Each module registers its paths with @server.route when imported. A new area is one file here
plus one import line below.
"""

from . import auth  # noqa: F401  device binding, OTP sign-in, account security, profile
from . import account  # noqa: F401  account hub, gamification actions and events, wallet ledger
from . import services  # noqa: F401  support requests, events, partnership applications
from . import midgard  # noqa: F401  Midgard game API, asset manifest and files, game runtime
from . import midgard_cards  # noqa: F401  Midgard card centre and market
from . import podcasts  # noqa: F401  podcast centre
from . import authors  # noqa: F401  author channels and serialised parts
from . import catalog  # noqa: F401  books, OPDS feeds, home feed, shelves, prelaunch, community, about
from . import commerce  # noqa: F401  purchases, payments, printed orders, gifts, coupons, owned library
from . import messaging  # noqa: F401  app messaging: sync, push registration, campaign and update events, newsletter
from . import voices  # noqa: F401  read-aloud voice catalogue and model files
from . import delivery  # noqa: F401  secure delivery: book identity, licence (always refused), audio chapters, delivery status
