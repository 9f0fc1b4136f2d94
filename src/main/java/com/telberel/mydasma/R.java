package com.telberel.mydasma;

public final class R {

    private R() {
    }

    public static final class color {

        public static int mydasma_launcher_background = 0x7f05000f;

        private color() {
        }
    }

    public static final class drawable {

        public static int dasmarinas_city_seal = 0x7f070014;
        public static int general_trias_city_seal = 0x7f070015;
        public static int ic_mydasma_notification = 0x7f07001e;
        public static int mydasma_civic_hero_v1 = 0x7f07001f;
        public static int mydasma_launcher_mark_v1 = 0x7f070021;
        public static int dasmarinas_city_brand = 0x7f070013;
        public static int mydasma_launcher_foreground = 0x7f070020;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher_round = 0x7f0b0001;
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class plurals {

        public static int document_requirements_count = 0x7f0c0000;
        public static int document_slots_left = 0x7f0c0001;

        private plurals() {
        }
    }

    public static final class string {

        public static int home_track_requests = 0x7f0e00b3;
        public static int document_attachment_unreadable = 0x7f0e0036;
        public static int account_sync_time_unknown = 0x7f0e0004;
        public static int requests_group_more = 0x7f0e00f7;
        public static int account_saved_showing = 0x7f0e0002;
        public static int gcm_defaultSenderId = 0x7f0e00ab;
        public static int account_saved_warning = 0x7f0e0003;
        public static int document_bring_original = 0x7f0e003c;
        public static int document_business_route = 0x7f0e003d;
        public static int services_request_categories = 0x7f0e00fe;
        public static int document_catalog_unavailable = 0x7f0e0043;
        public static int document_tracking_number = 0x7f0e00a5;
        public static int search_here = 0x7f0e00fa;
        public static int home_prompt = 0x7f0e00b1;
        public static int google_app_id = 0x7f0e00ad;
        public static int document_review_title = 0x7f0e008b;
        public static int search_loaded_requests = 0x7f0e00fb;
        public static int requests_heading = 0x7f0e00f8;
        public static int document_flow_title = 0x7f0e005d;
        public static int app_name = 0x7f0e0006;
        public static int document_session_full = 0x7f0e0093;
        public static int document_choose_payment_error = 0x7f0e0047;
        public static int account_saved_checking = 0x7f0e0001;
        public static int project_id = 0x7f0e00f4;
        public static int google_api_key = 0x7f0e00ac;
        public static int document_accept_offer = 0x7f0e0024;
        public static int account_last_synced = 0x7f0e0000;
        public static int document_address_example = 0x7f0e0025;
        public static int document_address_line = 0x7f0e0026;
        public static int document_applicant_details = 0x7f0e0027;
        public static int document_applicant_help = 0x7f0e0028;
        public static int document_application_for = 0x7f0e0029;
        public static int document_appointment = 0x7f0e002a;
        public static int document_appointment_action_failed = 0x7f0e002b;
        public static int document_appointment_cancelled = 0x7f0e002c;
        public static int document_appointment_pass = 0x7f0e002d;
        public static int document_appointment_qr = 0x7f0e002e;
        public static int document_appointment_reference = 0x7f0e002f;
        public static int document_appointment_reference_missing = 0x7f0e0030;
        public static int document_appointment_required = 0x7f0e0031;
        public static int document_appointment_updated = 0x7f0e0032;
        public static int document_arrival_window = 0x7f0e0033;
        public static int document_attach_required_error = 0x7f0e0034;
        public static int document_attachment_reselect = 0x7f0e0035;
        public static int document_authority_basis = 0x7f0e0037;
        public static int document_back = 0x7f0e0038;
        public static int document_barangay = 0x7f0e0039;
        public static int document_basic_mode_notice = 0x7f0e003a;
        public static int document_book_pickup = 0x7f0e003b;
        public static int document_camera_unavailable = 0x7f0e003e;
        public static int document_cancel_appointment = 0x7f0e003f;
        public static int document_cancellation_reason = 0x7f0e0040;
        public static int document_cancellation_reason_help = 0x7f0e0041;
        public static int document_cancelling_appointment = 0x7f0e0042;
        public static int document_charter_classification = 0x7f0e0044;
        public static int document_choose_new_slot = 0x7f0e0045;
        public static int document_choose_option = 0x7f0e0046;
        public static int document_choose_pdf = 0x7f0e0048;
        public static int document_choose_photo = 0x7f0e0049;
        public static int document_choose_service = 0x7f0e004a;
        public static int document_choose_service_error = 0x7f0e004b;
        public static int document_choose_service_help = 0x7f0e004c;
        public static int document_choose_slot_error = 0x7f0e004d;
        public static int document_claim_code = 0x7f0e004e;
        public static int document_complete_fields_error = 0x7f0e004f;
        public static int document_confirm_cancel = 0x7f0e0050;
        public static int document_confirm_reschedule = 0x7f0e0051;
        public static int document_confirming_slot = 0x7f0e0052;
        public static int document_contact_number = 0x7f0e0053;
        public static int document_continue_details = 0x7f0e0054;
        public static int document_continue_requirements = 0x7f0e0055;
        public static int document_continue_review = 0x7f0e0056;
        public static int document_continue_schedule = 0x7f0e0057;
        public static int document_date_session = 0x7f0e0058;
        public static int document_decline_offer = 0x7f0e0059;
        public static int document_deferred_booking_review = 0x7f0e005a;
        public static int document_edit = 0x7f0e005b;
        public static int document_fee_payment = 0x7f0e005c;
        public static int document_free = 0x7f0e005e;
        public static int document_ftj_oath = 0x7f0e005f;
        public static int document_join_waitlist = 0x7f0e0060;
        public static int document_keep_appointment = 0x7f0e0061;
        public static int document_leave_waitlist = 0x7f0e0062;
        public static int document_legacy_next_action = 0x7f0e0063;
        public static int document_legacy_submitted = 0x7f0e0064;
        public static int document_loading_catalog = 0x7f0e0065;
        public static int document_loading_slots = 0x7f0e0066;
        public static int document_location = 0x7f0e0067;
        public static int document_manage_appointment = 0x7f0e0068;
        public static int document_manage_appointment_help = 0x7f0e0069;
        public static int document_next_action = 0x7f0e006a;
        public static int document_no_appointment = 0x7f0e006b;
        public static int document_no_services = 0x7f0e006c;
        public static int document_no_services_title = 0x7f0e006d;
        public static int document_no_slots = 0x7f0e006e;
        public static int document_no_uploads = 0x7f0e006f;
        public static int document_none = 0x7f0e0070;
        public static int document_not_published = 0x7f0e0071;
        public static int document_office = 0x7f0e0072;
        public static int document_office_address = 0x7f0e0073;
        public static int document_payment_reconciliation = 0x7f0e0074;
        public static int document_preparing_attachments = 0x7f0e0075;
        public static int document_priority_accommodation = 0x7f0e0076;
        public static int document_privacy_consent = 0x7f0e0077;
        public static int document_privacy_not_published = 0x7f0e0078;
        public static int document_purpose = 0x7f0e0079;
        public static int document_purpose_detail = 0x7f0e007a;
        public static int document_queue_estimate = 0x7f0e007b;
        public static int document_queue_number = 0x7f0e007c;
        public static int document_queue_people_ahead = 0x7f0e007d;
        public static int document_read_privacy = 0x7f0e007e;
        public static int document_refresh_catalog = 0x7f0e007f;
        public static int document_refresh_slots = 0x7f0e0080;
        public static int document_relationship = 0x7f0e0081;
        public static int document_remove_attachment = 0x7f0e0082;
        public static int document_representative_notice = 0x7f0e0083;
        public static int document_request_confirmed = 0x7f0e0084;
        public static int document_requesting_citizen = 0x7f0e0085;
        public static int document_requirements_help = 0x7f0e0086;
        public static int document_requirements_title = 0x7f0e0087;
        public static int document_reschedule = 0x7f0e0088;
        public static int document_review_help = 0x7f0e0089;
        public static int document_review_missing_error = 0x7f0e008a;
        public static int document_schedule_after_validation = 0x7f0e008c;
        public static int document_schedule_application = 0x7f0e008d;
        public static int document_schedule_at_pickup = 0x7f0e008e;
        public static int document_schedule_payment_help = 0x7f0e008f;
        public static int document_schedule_payment_title = 0x7f0e0090;
        public static int document_service = 0x7f0e0091;
        public static int document_service_code_missing = 0x7f0e0092;
        public static int document_show_qr = 0x7f0e0094;
        public static int document_slot_changed = 0x7f0e0095;
        public static int document_slots_unavailable = 0x7f0e0096;
        public static int document_start_another = 0x7f0e0097;
        public static int document_step_details = 0x7f0e0098;
        public static int document_step_progress = 0x7f0e0099;
        public static int document_step_requirements = 0x7f0e009a;
        public static int document_step_review = 0x7f0e009b;
        public static int document_step_schedule = 0x7f0e009c;
        public static int document_step_service = 0x7f0e009d;
        public static int document_subdivision = 0x7f0e009e;
        public static int document_subject_birth_date = 0x7f0e009f;
        public static int document_subject_name = 0x7f0e00a0;
        public static int document_submit = 0x7f0e00a1;
        public static int document_submit_failed_retry = 0x7f0e00a2;
        public static int document_submitting = 0x7f0e00a3;
        public static int document_take_photo = 0x7f0e00a4;
        public static int document_updating_appointment = 0x7f0e00a6;
        public static int document_uploaded_files = 0x7f0e00a7;
        public static int document_view_requests = 0x7f0e00a8;
        public static int google_crash_reporting_api_key = 0x7f0e00ae;
        public static int home_emergency_help = 0x7f0e00af;
        public static int home_file_complaint = 0x7f0e00b0;
        public static int home_request_document = 0x7f0e00b2;
        public static int home_view_request = 0x7f0e00b4;
        public static int home_welcome = 0x7f0e00b5;
        public static int home_your_next_step = 0x7f0e00b6;
        public static int requests_search_more = 0x7f0e00f9;
        public static int services_city_guides = 0x7f0e00fd;

        private string() {
        }
    }

    public static final class xml {

        public static int locales_config = 0x7f110003;
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int document_capture_paths = 0x7f110002;

        private xml() {
        }
    }

    public static final class style {

        public static int Theme_MyGenTri = 0x7f0f000a;

        private style() {
        }
    }
}
