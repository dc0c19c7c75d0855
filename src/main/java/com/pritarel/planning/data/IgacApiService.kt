/*
 * Retrofit description of suspend calls to one PHP script, where the endpoint query value and the
 * HTTP verb together select the action. For example, "report" serves GET detail, POST submit, PUT
 * edit and DELETE, and "finance" serves both GET and POST. Each endpoint parameter has a default,
 * so callers pass only ids, filters or bodies. Every call returns a Response wrapping an
 * ApiEnvelope with a typed payload, so HTTP status and envelope contents are left for the caller
 * to check. In the reports list, Retrofit leaves out null filters, and paging defaults to limit 50
 * at offset 0.
 */
package com.pritarel.planning.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

// ───────────────────────────────────────────────────────
// IgacApiService
// Every request goes to index.php?endpoint=xxx
// ───────────────────────────────────────────────────────
interface IgacApiService {

    // ── 1. Authentication ─────────────────────────────────
    @POST("index.php")
    suspend fun login(
        @Query("endpoint") endpoint: String = "login",
        @Body body: LoginRequest
    ): Response<ApiEnvelope<LoginData>>

    /**
     * A GET with no body; its payload is only an untyped string map.
     */
    @GET("index.php")
    suspend fun logout(
        @Query("endpoint") endpoint: String = "logout"
    ): Response<ApiEnvelope<Map<String, String>>>

    /**
     * Sends a RegisterRequest body and returns the RegisterData payload.
     */
    @POST("index.php")
    suspend fun register(
        @Query("endpoint") endpoint: String = "register",
        @Body body: RegisterRequest
    ): Response<ApiEnvelope<RegisterData>>

    // ── 2. Dashboard ──────────────────────────────────────
    @GET("index.php")
    suspend fun getDashboard(
        @Query("endpoint") endpoint: String = "dashboard"
    ): Response<ApiEnvelope<DashboardData>>

    // ── 3. Departments ────────────────────────────────────
    @GET("index.php")
    suspend fun getDepartments(
        @Query("endpoint") endpoint: String = "departments"
    ): Response<ApiEnvelope<List<Department>>>

    /**
     * A separate endpoint from plain departments that returns DepartmentSummary items rather than
     * Department.
     */
    @GET("index.php")
    suspend fun getDepartmentsSummary(
        @Query("endpoint") endpoint: String = "departments_summary"
    ): Response<ApiEnvelope<List<DepartmentSummary>>>

    /**
     * Uses the singular "department" endpoint, and the id query value is required.
     */
    @GET("index.php")
    suspend fun getDepartmentDetail(
        @Query("endpoint") endpoint: String = "department",
        @Query("id") id: Int
    ): Response<ApiEnvelope<DepartmentDetailData>>

    // ── 4. Reference data ─────────────────────────────────
    @GET("index.php")
    suspend fun getYears(
        @Query("endpoint") endpoint: String = "years"
    ): Response<ApiEnvelope<List<PlanningYear>>>

    /**
     * Years, pillars and positions are reference lookups that take no arguments beyond their fixed
     * endpoint.
     */
    @GET("index.php")
    suspend fun getPillars(
        @Query("endpoint") endpoint: String = "pillars"
    ): Response<ApiEnvelope<List<Pillar>>>

    @GET("index.php")
    suspend fun getPositions(
        @Query("endpoint") endpoint: String = "positions"
    ): Response<ApiEnvelope<List<Position>>>

    // ── 5. Workplan ───────────────────────────────────────
    @GET("index.php")
    suspend fun getWorkplanActivities(
        @Query("endpoint") endpoint: String = "workplan_activities",
        @Query("dept") departmentId: Int
    ): Response<ApiEnvelope<WorkplanActivitiesData>>

    // ── 6. Reports ────────────────────────────────────────
    @GET("index.php")
    suspend fun getReportsList(
        @Query("endpoint") endpoint: String = "reports",
        @Query("dept") departmentId: Int,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("pillar") pillarId: Int? = null,
        @Query("activity") activityId: Int? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Response<ApiEnvelope<ReportsListData>>

    /**
     * Shares the "report" endpoint with submit, edit and delete, so only the GET verb and the id
     * select detail.
     */
    @GET("index.php")
    suspend fun getReportDetail(
        @Query("endpoint") endpoint: String = "report",
        @Query("id") id: Int
    ): Response<ApiEnvelope<ActivityReport>>

    /**
     * Sends no id in the query, so all report data travels in the POST body.
     */
    @POST("index.php")
    suspend fun submitReport(
        @Query("endpoint") endpoint: String = "report",
        @Body body: ReportSubmitRequest
    ): Response<ApiEnvelope<ReportSubmitData>>

    /**
     * Sends no id query value, so the report being edited is identified only by what
     * ReportEditRequest carries.
     */
    @PUT("index.php")
    suspend fun editReport(
        @Query("endpoint") endpoint: String = "report",
        @Body body: ReportEditRequest
    ): Response<ApiEnvelope<ReportEditData>>

    /**
     * Unlike edit, this names the report by the id query value and sends no body.
     */
    @DELETE("index.php")
    suspend fun deleteReport(
        @Query("endpoint") endpoint: String = "report",
        @Query("id") id: Int
    ): Response<ApiEnvelope<ReportDeleteData>>

    // ── 7. Finance ────────────────────────────────────────
    @POST("index.php")
    suspend fun submitFinance(
        @Query("endpoint") endpoint: String = "finance",
        @Body body: FinanceSubmitRequest
    ): Response<ApiEnvelope<FinanceSubmitData>>

    /**
     * Shares "finance" with submitFinance, and the GET verb plus the dept value select reading
     * instead of writing.
     */
    @GET("index.php")
    suspend fun getFinance(
        @Query("endpoint") endpoint: String = "finance",
        @Query("dept") departmentId: Int
    ): Response<ApiEnvelope<FinanceData>>

    // ── 8. Attachments ────────────────────────────────────
    @POST("index.php")
    suspend fun uploadAttachment(
        @Query("endpoint") endpoint: String = "attachment",
        @Body body: AttachmentUploadRequest
    ): Response<ApiEnvelope<AttachmentUploadData>>
}
