package fragments

/** The pages of a manager, found by their id. */
class PageStore {
    private val pages = HashMap<String, Page>()

    fun add(page: Page) {
        // A page whose who is already present replaces the earlier one.
        pages[page.who] = page
    }

    fun findByWho(who: String): Page? = pages[who]
}
