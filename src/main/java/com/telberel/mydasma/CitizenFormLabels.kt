/*
 * Translates English citizen-form labels, option values and resident-profile validation messages
 * into Filipino text. citizenFormLabel removes a leading number prefix such as "2. " and a
 * trailing required marker " *". It then looks up the rest in three places in order: an exact
 * match in the label map, a lower-cased match in a derived map, and finally
 * CitizenFormInstructionCopy. After that it puts the prefix and marker back. citizenFormOption and
 * residentIssueLabel instead match their whole input, case-sensitively, against fixed when-tables.
 * All three return the input unchanged when nothing matches; otherwise they pass the English
 * source and the Filipino text to citizenUiText and return its result.
 */
package com.telberel.mydasma

import androidx.compose.runtime.Composable
import java.util.Locale

/**
 * Exact-match table from English label to Filipino text, checked first by citizenFormLabel.
 * Lookups use the label after the number prefix and trailing " *" are removed, so keys are written
 * without those parts. Several keys share one translation, for example "Birthdate" and "Birth
 * date", or "Retry" and "Try again". Some values equal their keys, such as "Email" or "Password";
 * those labels still go through citizenUiText with identical English and Filipino text. If a key
 * is ever repeated, mapOf keeps only the later pair, so the earlier translation is silently
 * dropped.
 */
private val CitizenFormFilipinoLabels = mapOf(
    "Identity" to "Pagkakakilanlan",
    "Resident Identity" to "Pagkakakilanlan ng residente",
    "Home & household" to "Bahay at pamilya",
    "Home and household" to "Bahay at pamilya",
    "Profile & evidence" to "Profile at mga patunay",
    "Photo, profile and review evidence" to "Larawan, profile at patunay",
    "Location" to "Lugar",
    "Account" to "Account",
    "Email" to "Email",
    "Profile" to "Profile",
    "Approval" to "Pag-apruba",
    "Service" to "Serbisyo",
    "Details" to "Detalye",
    "Submit" to "Isumite",
    "Request details" to "Detalye ng request",
    "Complaint details" to "Detalye ng reklamo",
    "Contact and consent" to "Contact at pahintulot",
    "Narrative and consent" to "Salaysay at pahintulot",
    "Review and confirm" to "Suriin at kumpirmahin",
    "Review and submit" to "Suriin at isumite",
    "Complete your resident profile" to "Kumpletuhin ang resident profile",
    "Update your resident profile" to "I-update ang resident profile",
    "File a citizen complaint" to "Maghain ng reklamo",
    "First name" to "Pangalan",
    "Middle name (optional)" to "Gitnang pangalan (opsyonal)",
    "Last name" to "Apelyido",
    "Full name" to "Buong pangalan",
    "Legal name" to "Pangalan sa opisyal na dokumento",
    "Suffix" to "Suffix",
    "Suffix (optional)" to "Suffix (opsyonal)",
    "Birthdate" to "Petsa ng kapanganakan",
    "Birth date" to "Petsa ng kapanganakan",
    "Age" to "Edad",
    "Age (calculated from birthdate)" to "Edad mula sa petsa ng kapanganakan",
    "Sex (official record)" to "Kasarian sa opisyal na tala",
    "Sex / civil status" to "Kasarian / katayuang sibil",
    "Civil status" to "Katayuang sibil",
    "Sexual orientation (optional)" to "Oryentasyong seksuwal (opsyonal)",
    "Sexual orientation (self-identified)" to "Sariling pagkakakilanlang seksuwal",
    "Collection source" to "Pinagmulan ng impormasyon",
    "Collection reference (optional)" to "Sanggunian ng impormasyon (opsyonal)",
    "Sensitive-demographics collection reference" to "Sanggunian ng sensitibong impormasyon",
    "Sensitive-demographics collection source" to "Pinagmulan ng sensitibong impormasyon",
    "Optional identity details" to "Ibang detalye ng pagkakakilanlan (opsyonal)",
    "Hide optional identity details" to "Itago ang opsyonal na detalye",
    "Occupation" to "Hanapbuhay",
    "Occupation (optional)" to "Hanapbuhay (opsyonal)",
    "Barangay scope" to "Barangay",
    "Choose your household" to "Piliin ang sambahayan",
    "Household registration" to "Pagpaparehistro ng sambahayan",
    "Household" to "Sambahayan",
    "Head of Family" to "Puno ng sambahayan",
    "Head of Family search" to "Hanapin ang puno ng sambahayan",
    "Head of Family name (at least 3 letters)" to
        "Pangalan ng puno ng sambahayan (3 titik o higit pa)",
    "Is your household already registered?" to "Nakarehistro na ba ang sambahayan mo?",
    "Selected Head of Family" to "Napiling puno ng sambahayan",
    "Relationship to Head of Family" to "Relasyon sa puno ng sambahayan",
    "Relationship to Head" to "Relasyon sa puno ng sambahayan",
    "Household address and proof" to "Address at patunay ng bahay",
    "Subdivision / Purok" to "Subdivision / purok",
    "Subdivision / Purok / Area" to "Subdivision / purok / lugar",
    "Blk and Lot" to "Block at lot",
    "Street (optional)" to "Kalye (opsyonal)",
    "Nearby landmark (optional)" to "Malapit na palatandaan (opsyonal)",
    "Landmark" to "Palatandaan",
    "Actual house photo" to "Larawan ng mismong bahay",
    "Household map pin" to "Lokasyon ng bahay sa mapa",
    "Latitude (-90 to 90)" to "Latitude (-90 hanggang 90)",
    "Longitude (-180 to 180)" to "Longitude (-180 hanggang 180)",
    "Map zoom" to "Lapit ng mapa",
    "Reason and field reference (minimum 20 characters)" to
        "Dahilan at sanggunian (20 character o higit pa)",
    "Household membership" to "Pagsapi sa sambahayan",
    "Membership date" to "Petsa ng pagsapi",
    "Date joined household" to "Petsa ng pagsapi sa sambahayan",
    "Membership reference" to "Sanggunian ng pagsapi",
    "Membership reference (optional)" to "Sanggunian ng pagsapi (opsyonal)",
    "Membership change reason (optional)" to "Dahilan sa paglipat ng sambahayan (opsyonal)",
    "Membership reason" to "Dahilan ng pagsapi",
    "Other household details (optional)" to "Ibang detalye ng sambahayan (opsyonal)",
    "Hide optional household details" to "Itago ang ibang detalye ng sambahayan",
    "Contact and resident profile" to "Contact at resident profile",
    "Mobile number" to "Numero ng telepono",
    "Mobile number (optional)" to "Numero ng telepono (opsyonal)",
    "Contact number" to "Numero ng telepono",
    "Contact" to "Contact",
    "Email address" to "Email",
    "Account email" to "Email ng account",
    "Resident profile email" to "Email sa resident profile",
    "Resident profile email (optional)" to "Email sa resident profile (opsyonal)",
    "Current resident status" to "Kasalukuyang katayuan ng residente",
    "Current validation status" to "Katayuan ng beripikasyon",
    "Email (optional)" to "Email (opsyonal)",
    "Education level" to "Natapos na pag-aaral",
    "Voter status" to "Katayuan bilang botante",
    "Privacy level" to "Antas ng privacy",
    "Other profile details (optional)" to "Ibang detalye ng profile (opsyonal)",
    "Hide optional profile details" to "Itago ang ibang detalye ng profile",
    "Priority service details (optional)" to "Detalye para sa prayoridad na serbisyo (opsyonal)",
    "Hide priority service details" to "Itago ang detalye para sa prayoridad",
    "Health and priority service details" to "Kalusugan at prayoridad na serbisyo",
    "Self-reported classifications" to "Mga kategoryang ipinahayag ng residente",
    "Proof of residence for barangay review" to "Patunay ng paninirahan para sa barangay",
    "Verification method" to "Paraan ng beripikasyon",
    "Residency evidence/reference" to "Patunay / sanggunian ng paninirahan",
    "Evidence file" to "File ng patunay",
    "Supporting evidence / reference" to "Patunay / sanggunian",
    "Notes for barangay" to "Mensahe para sa barangay",
    "Add a note (optional)" to "Magdagdag ng mensahe (opsyonal)",
    "Notes (optional)" to "Mensahe (opsyonal)",
    "Issuer (required)" to "Nag-isyu (kailangan)",
    "Issuer / registry (required)" to "Nag-isyu / talaan (kailangan)",
    "Issuer / registry (optional)" to "Nag-isyu / talaan (opsyonal)",
    "Reference (optional)" to "Sanggunian (opsyonal)",
    "Hide additional notes" to "Itago ang mensahe",
    "Optional submission location" to "Lokasyon sa pag-submit (opsyonal)",
    "Photo consent basis" to "Batayan ng pahintulot sa larawan",
    "Photo consent" to "Pahintulot sa larawan",
    "Resident Identity - live-photo evidence" to "Bagong larawan ng residente",
    "Unverified manual-address fallback note" to "Mensahe para sa pagsusuri ng address",
    "Effective from (required)" to "Simula ng bisa (kailangan)",
    "Effective until (optional)" to "Katapusan ng bisa (opsyonal)",
    "Assessed at (required)" to "Petsa ng pagsusuri (kailangan)",
    "Assessment source" to "Pinagmulan ng pagsusuri",
    "Assessment reference (required)" to "Sanggunian ng pagsusuri (kailangan)",
    "Person with Disability (PWD)" to "Person with Disability (PWD)",
    "Women of Reproductive Age (WRA)" to "Women of Reproductive Age (WRA)",
    "Pregnancy" to "Pagbubuntis",
    "Senior Citizen" to "Senior citizen",
    // Citizen request and complaint labels.
    "Request category" to "Uri ng request",
    "Service or document" to "Serbisyo o dokumento",
    "Requested document *" to "Hinihinging dokumento *",
    "Request type" to "Uri ng aplikasyon",
    "ID request type" to "Uri ng aplikasyon sa ID",
    "Beneficiary group" to "Uri ng benepisyaryo",
    "Assistance needed" to "Kailangang tulong",
    "Purpose" to "Gagamitan",
    "Purpose (optional)" to "Gagamitan (opsyonal)",
    "Purpose or additional details" to "Gagamitan o ibang detalye",
    "Payment preference" to "Paraan ng pagbabayad",
    "Waiver reason" to "Dahilan sa hiling na walang bayad",
    "Published fee" to "Nakalathalang bayad",
    "Published requirements" to "Nakalathalang mga requirement",
    "Processing time" to "Oras ng proseso",
    "Live AM/PM session *" to "Bakanteng AM/PM na iskedyul *",
    "Supporting files" to "Mga file ng patunay",
    "Citizen" to "Residente",
    "Requesting citizen" to "Residenteng humihiling",
    "Verified residence barangay" to "Beripikadong barangay ng tirahan",
    "House no. / Block / Lot / Street / Phase" to
        "House no. / block / lot / kalye / phase",
    "Example: Blk 2 Lot 16, Phase 1" to "Halimbawa: Blk 2 Lot 16, Phase 1",
    "Application appointment" to "Iskedyul ng aplikasyon",
    "Requested document" to "Hinihinging dokumento",
    "Live AM/PM session" to "Bakanteng AM/PM na iskedyul",
    "Barangay Clearance details" to "Detalye ng barangay clearance",
    "Valid ID presented" to "Ipinakitang valid ID",
    "Cedula / CTC no. (optional)" to "Cedula / CTC no. (opsyonal)",
    "Certificate issuance" to "Pag-isyu ng sertipiko",
    "Business Clearance details" to "Detalye ng business clearance",
    "Business name" to "Pangalan ng negosyo",
    "Business owner" to "May-ari ng negosyo",
    "Business address" to "Address ng negosyo",
    "Business type" to "Uri ng negosyo",
    "Barangay ID details" to "Detalye ng barangay ID",
    "Emergency contact" to "Contact sa emergency",
    "Emergency contact number" to "Numero ng contact sa emergency",
    "Civil Registry / PSA referral details" to
        "Detalye ng referral sa Civil Registry / PSA",
    "Document or referral needed" to "Kailangang dokumento o referral",
    "Additional request details (optional)" to "Ibang detalye ng request (opsyonal)",
    "Senior Citizen / PWD service details" to "Serbisyo para sa senior citizen / PWD",
    "Service or benefit needed" to "Kailangang serbisyo o benepisyo",
    "Senior / PWD ID no. (optional)" to "Senior / PWD ID no. (opsyonal)",
    "Health Center / BHW service details" to "Serbisyo ng Health Center / BHW",
    "Health service needed" to "Kailangang serbisyong pangkalusugan",
    "Preferred schedule (optional)" to "Gustong iskedyul (opsyonal)",
    "Social assistance details" to "Detalye ng tulong panlipunan",
    "Program or funding source (optional)" to
        "Programa o pinagmulan ng pondo (opsyonal)",
    "Service request details" to "Detalye ng request sa serbisyo",
    "Service needed" to "Kailangang serbisyo",
    "Additional details (optional)" to "Ibang detalye (opsyonal)",
    "Why you qualify for the published waiver" to
        "Dahilan kung bakit kwalipikado kang walang bayad",
    "Comment (optional)" to "Mensahe (opsyonal)",
    "Response to the barangay (optional when fields/files changed)" to
        "Sagot sa barangay (opsyonal kapag binago ang detalye / file)",
    "Sitio / purok / street or area name" to
        "Sitio / purok / kalye o pangalan ng lugar",
    "Exact incident location / street" to "Eksaktong lugar / kalye ng insidente",
    "Example: near the crossing on Mabini Street" to
        "Halimbawa: malapit sa tawiran sa Mabini Street",
    "Nearby landmark" to "Malapit na palatandaan",
    "Landmark (optional)" to "Palatandaan (opsyonal)",
    "Safety note (optional)" to "Mensahe sa kaligtasan (opsyonal)",
    "Photo evidence (optional)" to "Mga larawang patunay (opsyonal)",
    "Request" to "Request",
    "Home barangay (resident profile)" to "Barangay ng tirahan",
    "Incident barangay" to "Barangay ng insidente",
    "Incident location" to "Lugar ng insidente",
    "Complaint type" to "Uri ng reklamo",
    "Priority" to "Prayoridad",
    "Preferred contact" to "Paraan ng pakikipag-ugnayan",
    "Photo evidence" to "Mga larawang patunay",
    "When it happened" to "Kailan nangyari",
    // Shared dynamic labels and action buttons.
    "Immediate danger" to "Agarang panganib",
    "911 / responders contacted" to "Natawagan na ang 911 / responder",
    "Incident still active" to "Nangyayari pa ang insidente",
    "Incident is still happening" to "Nangyayari pa ang insidente",
    "People at immediate risk" to "Mga taong nasa agarang panganib",
    "Someone is at immediate risk" to "May taong nasa agarang panganib",
    "Safe to contact you" to "Ligtas kang kontakin",
    "It is safe to contact me" to "Ligtas akong kontakin",
    "Safety note" to "Mensahe tungkol sa kaligtasan",
    "Password" to "Password",
    "Confirm password" to "Ulitin ang password",
    "Back" to "Bumalik",
    "Continue" to "Magpatuloy",
    "Review" to "Suriin",
    "Edit" to "Baguhin",
    "Cancel" to "Kanselahin",
    "Remove" to "Alisin",
    "View" to "Tingnan",
    "Retry" to "Subukan muli",
    "Try again" to "Subukan muli",
    "Close" to "Isara",
    "Hide" to "Itago",
    "Choose an option" to "Pumili",
    "Tap to choose date" to "Piliin ang petsa",
    "Tap to choose date and time" to "Piliin ang petsa at oras",
    "Optional — tap to choose time" to "Piliin ang oras (opsyonal)",
    "Complete Profile" to "Kumpletuhin ang profile",
    "Fix Details" to "Iwasto ang detalye",
    "Resend email" to "Ipadala muli ang email",
    "Resend verification email" to "Ipadala muli ang verification email",
    // Resident profile workflow labels.
    "Continue to home address" to "Tuloy sa address",
    "Choose another Head" to "Pumili ng ibang puno ng sambahayan",
    "Choose house exterior image" to "Pumili ng larawan ng bahay",
    "Choose a different image" to "Pumili ng ibang larawan",
    "Take house exterior photo" to "Kunan ang bahay",
    "Retake house exterior photo" to "Kunan muli ang bahay",
    "Use current device location" to "Gamitin ang lokasyon ng telepono",
    "Refresh current location" to "Kunin muli ang lokasyon",
    "Adjust pin on map" to "Ayusin ang lokasyon sa mapa",
    "Pin location on map" to "Ituro ang bahay sa mapa",
    "Other location options" to "Ibang paraan ng pagtukoy ng lugar",
    "Use entered pin" to "Gamitin ang inilagay na lokasyon",
    "Open in Maps" to "Buksan sa mapa",
    "Clear pin" to "Alisin ang lokasyon",
    "Add an unverified address follow-up note" to "Magdagdag ng mensahe para sa address",
    "Choose evidence file" to "Pumili ng patunay",
    "Replace evidence file" to "Palitan ang patunay",
    "Remove evidence file" to "Alisin ang patunay",
    "Take photo" to "Kunan ng larawan",
    "Retake photo" to "Kunan muli",
    "Submit Profile" to "Isumite ang profile",
    "Submitting..." to "Isinusumite…",
    "Submitting…" to "Isinusumite…",
    "Save Draft" to "I-save ang draft",
    "Update Draft" to "I-update ang draft",
    "Discard Draft" to "Alisin ang draft",
    "Secure server draft" to "Ligtas na draft sa server",
    "Clear effective-until date" to "Alisin ang katapusan ng bisa",
    "Back to service categories" to "Bumalik sa mga uri ng serbisyo",
    "Continue to service" to "Tuloy sa serbisyo",
    "Continue to complaint details" to "Tuloy sa detalye ng reklamo",
    "Choose photos" to "Pumili ng mga larawan",
    "Submit complaint" to "Isumite ang reklamo",
    "Submit request" to "Isumite ang request",
    // Request and complaint workflow copy.
    "Try again safely" to "Subukan muli",
    "Hold this live session" to "Ipareserba ang iskedyul",
    "Securing hold…" to "Ipinapareserba…",
    "Call 911" to "Tumawag sa 911",
    "I contacted 911 — continue" to "Natawagan ko na ang 911 — magpatuloy",
    "I already contacted 911" to "Natawagan ko na ang 911",
    "Not immediate danger — continue" to "Walang agarang panganib — magpatuloy",
    "Choose a different priority" to "Pumili ng ibang prayoridad",
    "I contacted 911" to "Natawagan ko na ang 911",
    "Save safety details" to "I-save ang detalye sa kaligtasan",
    "Back to safety choice" to "Bumalik sa pagpili ng kaligtasan",
)

/**
 * The same translations keyed by the lower-cased label, so input in different casing still finds
 * an entry: "head of family" or "SUBMIT" reaches "Puno ng sambahayan" or "Isumite". Locale.ROOT
 * keeps lower-casing the same whatever the device language is. This map is built once from the
 * exact map and never changes afterwards. If two labels ever differed only by case, associate
 * would keep the later pair here, while the exact map would still hold both.
 */
private val CitizenFormLabelsByLowercase =
    CitizenFormFilipinoLabels.entries.associate { (label, translation) ->
        label.lowercase(Locale.ROOT) to translation
    }

/**
 * Captures a leading run of digits, a period and exactly one space as group 1, with the rest of
 * the text as group 2. For "12. Email", group 1 is "12. " and group 2 is "Email". "3.Email" has no
 * space after the period, so it fails to match and is looked up whole. With two spaces, the second
 * space stays in group 2 and the lookup then misses. Because the call below uses matchEntire and
 * `.` does not cross line breaks, a label containing a newline never counts as numbered.
 */
private val NumberedCitizenFormLabel = Regex("""^(\d+\. )(.*)$""")

@Composable
fun citizenFormLabel(original: String): String {
    // matchEntire returns null for an unnumbered label, which sends both following lines to their
    // fallbacks.
    val match = NumberedCitizenFormLabel.matchEntire(original)
    // orEmpty turns a missing match into "", so the concatenation in the return adds nothing for
    // unnumbered labels.
    val prefix = match?.groupValues?.get(1).orEmpty()
    // Without a match the whole input is the base, so "Last name" is treated exactly like the text
    // after "2. " would be.
    val baseOriginal = match?.groupValues?.get(2) ?: original
    // Only the two-character suffix of a space and an asterisk counts as the marker. "Last name*"
    // keeps its asterisk, is looked up as is, and falls through to the untranslated original
    // unless some table has that exact text.
    val requiredMarker = if (baseOriginal.endsWith(" *")) " *" else ""
    // removeSuffix with "" leaves the string unchanged, so unmarked labels pass through intact.
    val baseLabel = baseOriginal.removeSuffix(requiredMarker)
    // The first non-null result wins, so an entry in either label map takes priority over
    // CitizenFormInstructionCopy for the same text. The lower-cased lookup only matters when the
    // exact one fails, as with "continue" or "CANCEL". When all three lookups give null, the
    // function returns the original unchanged, prefix and marker included, and never calls
    // citizenUiText.
    val translated = CitizenFormFilipinoLabels[baseLabel]
        ?: CitizenFormLabelsByLowercase[baseLabel.lowercase(Locale.ROOT)]
        ?: CitizenFormInstructionCopy.translationOf(baseLabel)
        ?: return original
    // citizenUiText receives the bare English label rather than the numbered or starred form, and
    // the prefix and marker are wrapped around whatever it returns. For "Submit", with no prefix
    // or marker, the result is simply citizenUiText("Submit", "Isumite").
    return prefix + citizenUiText(baseLabel, translated) + requiredMarker
}

/**
 * Translates one selectable option value by exact, case-sensitive match, with no prefix or marker
 * stripping. "yes" or "Yes " therefore falls to the else branch and comes back as typed. Worked
 * example: "Married" becomes citizenUiText("Married", "Kasal"), while "Divorced" has no branch and
 * returns "Divorced". Some Filipino texts here differ from label translations of similar English,
 * for example "Emergency" gives "Agarang panganib", which is also the label text for "Immediate
 * danger".
 */
@Composable
fun citizenFormOption(original: String): String {
    // The else branch returns from the whole function, not just the when. That is why translated
    // is a non-null String and citizenUiText is only ever reached with an actual Filipino text.
    val translated = when (original) {
        "Normal" -> "Karaniwan"
        "Link to an existing household" -> "Sumali sa nakarehistrong sambahayan"
        "Single" -> "Walang asawa"
        "Married" -> "Kasal"
        "Confidential" -> "Kumpidensiyal"
        "Parent or guardian consent" -> "Pahintulot ng magulang o tagapag-alaga"
        "Urgent" -> "Madaliang aksiyon"
        "Happening now" -> "Nangyayari ngayon"
        "Not specified" -> "Hindi tinukoy"
        "Renewal" -> "Pag-renew"
        "Reprint" -> "Muling pag-print"
        "Widowed" -> "Balo"
        "Medicine" -> "Gamot"
        "Livelihood" -> "Pangkabuhayan"
        "Emergency" -> "Agarang panganib"
        "Separated" -> "Hiwalay"
        "Prefer not to say" -> "Mas gustong hindi sabihin"
        "No" -> "Hindi"
        "New" -> "Bago"
        "Yes" -> "Oo"
        "Cash" -> "Pera"
        "Male" -> "Lalaki"
        "None" -> "Wala"
        "Create a new household" -> "Gumawa ng bagong sambahayan"
        "Other" -> "Iba pa"
        "Phone Call" -> "Tawag sa telepono"
        "Any Available" -> "Anumang paraan"
        "Resident consent" -> "Pahintulot ng residente"
        "Internal" -> "Panloob"
        "Restricted" -> "Mahigpit na limitasyon"
        "Food Pack" -> "Pagkain"
        "Authorized public-service record collection" ->
            "Awtorisadong pagtatala para sa serbisyo publiko"
        "Unknown" -> "Hindi pa alam"
        "Educational" -> "Pang-edukasyon"
        "Not sure" -> "Hindi sigurado"
        "Live-in" -> "May kinakasama"
        "Not collected" -> "Hindi kinolekta"
        "Single Parent" -> "Solong magulang"
        "Replacement" -> "Kapalit"
        "Female" -> "Babae"
        else -> return original
    }
    // Both the untouched English option and its Filipino text are passed on, and whatever
    // citizenUiText returns becomes the displayed option.
    return citizenUiText(original, translated)
}

/**
 * Translates resident-profile validation messages, matching the full sentence exactly. A message
 * that differs in any character, including its final period or capitalisation, returns unchanged
 * in English. New messages therefore need a branch added here with the identical wording. The
 * function adds no prefix or marker handling and does not consult the label maps or
 * CitizenFormInstructionCopy.
 */
@Composable
fun residentIssueLabel(issue: String): String {
    // Worked example: "Enter your last name." maps to "Ilagay ang apelyido mo.", while "Enter your
    // last name" without the period returns as is. Some translations refer to option text by its
    // Filipino form, such as "Hindi kinolekta", which is what citizenFormOption produces for "Not
    // collected".
    val translated = when (issue) {
        "Choose whether to join a registered household or register a new household." ->
            "Piliin kung sasali sa nakarehistrong sambahayan o magpaparehistro ng bagong sambahayan."
        "Choose your civil status." -> "Piliin ang katayuang sibil."
        "Enter your first name." -> "Ilagay ang pangalan mo."
        "Choose a valid birth date." -> "Piliin ang wastong petsa ng kapanganakan."
        "Search for and choose your Head of Family." ->
            "Hanapin at piliin ang puno ng sambahayan mo."
        "Choose your barangay." -> "Piliin ang barangay mo."
        "Add a clear photo of the house exterior." -> "Magdagdag ng malinaw na larawan ng labas ng bahay."
        "Choose your relationship to the Head of Family." ->
            "Piliin ang relasyon mo sa puno ng sambahayan."
        "Choose your subdivision, purok or area from the barangay list." ->
            "Piliin ang subdivision, purok o lugar mula sa listahan ng barangay."
        "Place your house on the map, wait for the boundary check, then confirm the pin." ->
            "Ituro ang bahay sa mapa, hintayin ang pagsusuri sa hangganan, at kumpirmahin ang lokasyon."
        "Enter your last name." -> "Ilagay ang apelyido mo."
        "Choose your sex for the official record." -> "Piliin ang kasarian sa opisyal na tala."
        "Choose a valid date when you joined the household." ->
            "Piliin ang wastong petsa ng pagsapi sa sambahayan."
        "Complete the address follow-up note, or clear the optional note." ->
            "Kumpletuhin ang mensahe para sa address, o alisin ang opsyonal na mensahe."
        "Confirm the optional self-identification consent, or choose Not collected." ->
            "Kumpirmahin ang pahintulot sa opsyonal na impormasyon, o piliin ang Hindi kinolekta."
        else -> return issue
    }
    // As in citizenFormOption, the early return in else means only matched messages reach
    // citizenUiText, which gets the English issue and its Filipino sentence together.
    return citizenUiText(issue, translated)
}
