package parser

import android.net.Uri

/**
 * Checks meter links and QR texts. A meter link is https://homecounters.belbevio.ru/meter with the
 * meter's UId, type and description in its query, as [link] writes it. The Application calls
 * init() once; the checks share the pattern it prepares.
 */
class Validator {

    fun init() {
        linkPattern = Regex("^https://${Regex.escape(HOST)}${Regex.escape(PATH)}(\\?.*)?$")
    }

    companion object {
        const val HOST = "homecounters.belbevio.ru"
        const val PATH = "/meter"
        const val PARAM_UID = "uid"
        const val PARAM_TYPE = "type"
        const val PARAM_DESCRIPTION = "description"

        private lateinit var linkPattern: Regex

        fun checkLink(link: String) {
            if (!isMeterLink(link)) throw InvalidLinkException(link)
        }

        fun checkQr(text: String) {
            if (!isMeterLink(text)) throw InvalidQrException(text)
        }

        private fun isMeterLink(text: String): Boolean =
            linkPattern.matches(text) && Uri.parse(text).getQueryParameter(PARAM_TYPE)
                ?.let { it.toIntOrNull() != null } ?: true

        fun link(uid: String, type: Int, description: String?): String =
            Uri.Builder().scheme("https").authority(HOST).path(PATH)
                .appendQueryParameter(PARAM_UID, uid)
                .appendQueryParameter(PARAM_TYPE, type.toString())
                .apply { description?.let { appendQueryParameter(PARAM_DESCRIPTION, it) } }
                .build().toString()
    }
}

class InvalidLinkException(link: String) : Exception("Not a meter link: $link")

class InvalidQrException(text: String) : Exception("Not a meter QR code: $text")
