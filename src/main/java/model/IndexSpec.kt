package model

/** The definition of one field index. The store's field-index members take it. */
class IndexSpec
