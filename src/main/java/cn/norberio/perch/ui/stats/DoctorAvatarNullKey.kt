package cn.norberio.perch.ui.stats

// Default content type: every avatar item reports null.
private object DoctorAvatarNullKey : (String) -> Any? {
    /**
     * Returning null gives every avatar item the same content type.
     */
    override fun invoke(item: String): Any? = null
}
