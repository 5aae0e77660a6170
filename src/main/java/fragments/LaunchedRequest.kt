package fragments

/** An activity launched for a result by the page whose id is [who]. */
class LaunchedRequest(@JvmField val who: String, @JvmField val requestCode: Int)
