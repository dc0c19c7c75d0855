/*
 * Stand-in for the planning app's PHP server, which we do not have. It answers on this machine
 * (loopback) every endpoint that IgacApiService names, at index.php?endpoint=..., with the
 * {success, data, error} envelope and snake_case JSON. It checks phone and password, hands out
 * tokens and refuses other calls without a valid Bearer token, keeps what is sent in memory,
 * computes counts, totals and summaries from its data, and scopes by year_id. Its data start from
 * stubs/seed.json. It also serves the version file that UpdateChecker reads, read afresh from
 * a file on every request (stubs/version.json unless another is given).
 */
package stubserver

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

class StubServer(
    seedFile: File = File("stubs/seed.json"),
    private val versionFile: File = File("stubs/version.json"),
) {
    data class Year(val id: Int, val year: String, val label: String, val isCurrent: Int, val workplanOpen: Int, val reportingOpen: Int)
    data class Department(val id: Int, val name: String, val code: String?, val category: String?, val sortOrder: Int?)
    data class Pillar(val id: Int, val code: String?, val name: String, val sortOrder: Int?)
    data class Position(val id: Int, val name: String, val multiPerson: Int?, val canPlan: Int, val canReport: Int)
    data class Activity(
        val id: Int, val departmentId: Int, val yearId: Int, val pillarId: Int?, val title: String,
        val description: String?, val expectedOutcome: String?, val targetNumber: Int?, val plannedDates: List<String>,
    )
    data class Membership(val departmentId: Int, val position: String)
    data class User(
        val id: Int, val fullName: String, val phone: String, val email: String?, val password: String,
        val isAdmin: Boolean, val departments: List<Membership>,
    )
    data class Report(
        val id: Int, val departmentId: Int, val yearId: Int, var pillarId: Int?, var workplanActivityId: Int?,
        var activityTitle: String, var activityDescription: String? = null, var activityDate: String,
        var location: String?, var activityDone: String?, var outputs: String? = null, var outcomes: String?,
        var participantsTotal: Int?, var participantsMale: Int?, var participantsFemale: Int? = null,
        var beneficiariesTotal: Int?, var beneficiariesMale: Int? = null, var beneficiariesFemale: Int? = null,
        val reportedBy: Int, var reporterName: String?, var reporterPhone: String?, var createdAt: String,
    )
    data class FinanceEntry(
        val id: Int, val departmentId: Int, val yearId: Int, val month: Int, val category: String,
        val description: String?, val amountIn: Double, val amountOut: Double, val receiptRef: String?,
    )
    data class Attachment(val id: Int, val reportId: Int, val filename: String, val originalName: String, val mimeType: String, val bytes: ByteArray)
    private data class Seed(
        val years: List<Year>, val departments: List<Department>, val pillars: List<Pillar>,
        val positions: List<Position>, val activities: List<Activity>, val users: List<User>,
    )

    private class ApiError(val status: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create()
    private val seed: Seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    val users = seed.users.toMutableList()
    val reports = mutableListOf<Report>()
    val finance = mutableListOf<FinanceEntry>()
    val attachments = mutableListOf<Attachment>()
    private val tokens = mutableMapOf<String, Int>()
    private var nextId = 1000
    private var server: HttpServer? = null
    var port = 0
        private set
    /** Called with each API request's query before it is answered; a test may block in it to hold a reply back. */
    var beforeAnswer: (Map<String, String>) -> Unit = {}

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the base address to set as igac.server. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.setExecutor(Executors.newCachedThreadPool())
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        this.port = http.address.port
        return "http://127.0.0.1:${this.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.endsWith("/apks/version.json")) {
            if (versionFile.exists()) send(exchange, 200, versionFile.readText()) else send(exchange, 404, "{}")
            return
        }
        val query = parseQuery(exchange.requestURI.rawQuery)
        beforeAnswer(query)
        val (status, envelope) = try {
            val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (bodyText.isBlank()) JsonObject() else JsonParser.parseString(bodyText).asJsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val data = synchronized(this) {
                if (!path.endsWith("/index.php")) throw ApiError(404, "Not found.")
                route(exchange.requestMethod, query["endpoint"].orEmpty(), query, body, token)
            }
            200 to mapOf("success" to true, "data" to data)
        } catch (e: ApiError) {
            e.status to mapOf("success" to false, "error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("success" to false, "error" to "Bad request: ${e.message}")
        }
        send(exchange, status, gson.toJson(envelope))
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun route(method: String, endpoint: String, q: Map<String, String>, body: JsonObject, token: String?): Any {
        val caller = token?.let { tokens[it] }?.let { id -> users.first { it.id == id } }
        // Logging in, signing up and the lists the sign-up form needs are open to everyone.
        when (endpoint to method) {
            "login" to "POST" -> return login(body)
            "register" to "POST" -> return register(body, token, caller)
            "departments" to "GET" -> return seed.departments
            "positions" to "GET" -> return seed.positions.map { mapOf("id" to it.id, "name" to it.name, "multi_person" to it.multiPerson) }
        }
        val user = caller ?: throw ApiError(401, "Please log in again.")
        val year = q["year_id"]?.toIntOrNull()?.let { id -> seed.years.firstOrNull { it.id == id } }
            ?: seed.years.first { it.isCurrent == 1 }
        return when (endpoint to method) {
            "logout" to "GET" -> { tokens.remove(token); mapOf("message" to "Logged out.") }
            "dashboard" to "GET" -> dashboard(year)
            "departments_summary" to "GET" -> seed.departments.map { departmentSummary(it, year) }
            "department" to "GET" -> departmentDetail(department(q["id"]), year)
            "years" to "GET" -> seed.years
            "pillars" to "GET" -> seed.pillars
            "workplan_activities" to "GET" ->
                mapOf("activities" to activitiesOf(department(q["dept"]).id, year).map { activityJson(it) })
            "reports" to "GET" -> reportsList(q)
            "report" to "GET" -> reportJson(report(q["id"]))
            "report" to "POST" -> submitReport(body, user, year)
            "report" to "PUT" -> editReport(body, user)
            "report" to "DELETE" -> deleteReport(report(q["id"]), user)
            "finance" to "GET" -> financeData(department(q["dept"]).id, year)
            "finance" to "POST" -> submitFinance(body, user, year)
            "attachment" to "POST" -> uploadAttachment(body, user)
            else -> throw ApiError(404, "Unknown endpoint: $endpoint")
        }
    }

    // ── Accounts ──
    private fun login(body: JsonObject): Any {
        val phone = body.str("phone")?.trim()
        val user = users.firstOrNull { it.phone == phone && it.password == body.str("password") }
            ?: throw ApiError(401, "Invalid phone number or password.")
        return mapOf("token" to newToken(user), "expires_at" to expiry(), "user" to userJson(user))
    }

    private fun register(body: JsonObject, token: String?, caller: User?): Any {
        // A token that is sent must be an admin's: admins register members, others sign themselves up.
        if (token != null && caller == null) throw ApiError(401, "Please log in again.")
        if (caller != null && !caller.isAdmin) throw ApiError(403, "Only admins can register members.")
        val fullName = body.str("full_name")?.trim().orEmpty()
        val phone = body.str("phone")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        if (fullName.isEmpty() || phone.isEmpty() || body.str("email").isNullOrBlank()) throw ApiError(400, "Name, phone and email are required.")
        if (password.length < 8) throw ApiError(400, "Password must be at least 8 characters.")
        if (users.any { it.phone == phone }) throw ApiError(409, "That phone number is already registered.")
        val dept = department(body.str("department_id"))
        val position = seed.positions.firstOrNull { it.name == body.str("position") } ?: throw ApiError(400, "Unknown position.")
        val user = User(nextId++, fullName, phone, body.str("email"), password, false, listOf(Membership(dept.id, position.name)))
        users.add(user)
        if (caller != null) return mapOf("user_id" to user.id, "message" to "Member created.")
        return mapOf("token" to newToken(user), "expires_at" to expiry(), "user_id" to user.id, "message" to "Account created.")
    }

    private fun newToken(user: User) = UUID.randomUUID().toString().also { tokens[it] = user.id }

    private fun expiry() = timestamp(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)

    private fun userJson(user: User) = mapOf(
        "id" to user.id, "full_name" to user.fullName, "phone" to user.phone, "is_admin" to user.isAdmin,
        "departments" to user.departments.map { m ->
            val dept = seed.departments.first { it.id == m.departmentId }
            val position = seed.positions.firstOrNull { it.name == m.position }
            mapOf(
                "department_id" to dept.id, "position" to m.position, "can_plan" to (position?.canPlan ?: 0),
                "can_report" to (position?.canReport ?: 0), "name" to dept.name, "code" to dept.code, "category" to dept.category,
            )
        },
    )

    // ── Counts ──
    private fun activitiesOf(departmentId: Int?, year: Year) =
        seed.activities.filter { it.yearId == year.id && (departmentId == null || it.departmentId == departmentId) }

    private fun reportsOf(departmentId: Int?, year: Year) =
        reports.filter { it.yearId == year.id && (departmentId == null || it.departmentId == departmentId) }

    /** Planned counts each planned date of an activity; reported counts reports. */
    private fun plannedCount(activities: List<Activity>) = activities.sumOf { it.plannedDates.size }

    private fun completion(planned: Int, reported: Int) = if (planned == 0) 0 else minOf(100, reported * 100 / planned)

    private fun dashboard(year: Year): Any {
        val activities = activitiesOf(null, year)
        val yearReports = reportsOf(null, year)
        val planned = plannedCount(activities)
        return mapOf(
            "year" to year, "total_departments" to seed.departments.size,
            "activities_planned" to planned, "activities_reported" to yearReports.size,
            "total_participants" to yearReports.sumOf { it.participantsTotal ?: 0 },
            "total_beneficiaries" to yearReports.sumOf { it.beneficiariesTotal ?: 0 },
            "completion_pct" to completion(planned, yearReports.size),
            "by_pillar" to seed.pillars.map { p ->
                mapOf(
                    "id" to p.id, "code" to p.code, "name" to p.name,
                    "planned" to plannedCount(activities.filter { it.pillarId == p.id }),
                    "reported" to yearReports.count { it.pillarId == p.id },
                )
            },
        )
    }

    private fun departmentSummary(dept: Department, year: Year): Any {
        val deptReports = reportsOf(dept.id, year)
        val activities = activitiesOf(dept.id, year)
        return mapOf(
            "id" to dept.id, "name" to dept.name, "has_workplan" to activities.isNotEmpty(),
            "planned_count" to plannedCount(activities), "reported_count" to deptReports.size, "year" to year.year,
            "months_reported" to deptReports.map { it.activityDate.take(7) }.distinct().size,
            "last_report_date" to deptReports.maxOfOrNull { it.activityDate },
        )
    }

    private fun departmentDetail(dept: Department, year: Year): Any {
        val activities = activitiesOf(dept.id, year)
        val deptReports = reportsOf(dept.id, year)
        return mapOf(
            "department" to dept, "activities" to activities.map { activityJson(it) },
            "recent_reports" to newestFirst(deptReports).take(10).map { reportJson(it) },
            "plan_locked" to (year.workplanOpen != 1), "report_locked" to (year.reportingOpen != 1),
            "completion_pct" to completion(plannedCount(activities), deptReports.size),
        )
    }

    private fun activityJson(a: Activity): Any {
        val pillar = seed.pillars.firstOrNull { it.id == a.pillarId }
        return mapOf(
            "id" to a.id, "title" to a.title, "description" to a.description, "expected_outcome" to a.expectedOutcome,
            "target_number" to a.targetNumber, "pillar_id" to a.pillarId, "pillar_code" to pillar?.code,
            "pillar_name" to pillar?.name, "planned_dates" to a.plannedDates,
            "reported_count" to reports.count { it.workplanActivityId == a.id },
        )
    }

    // ── Reports ──
    private fun newestFirst(list: List<Report>) = list.sortedWith(compareByDescending<Report> { it.activityDate }.thenByDescending { it.id })

    private fun reportsList(q: Map<String, String>): Any {
        val deptId = department(q["dept"]).id
        val matching = newestFirst(reports.filter { r ->
            r.departmentId == deptId &&
                (q["from"] == null || r.activityDate >= q.getValue("from")) &&
                (q["to"] == null || r.activityDate <= q.getValue("to")) &&
                (q["pillar"] == null || r.pillarId == q.getValue("pillar").toInt()) &&
                (q["activity"] == null || r.workplanActivityId == q.getValue("activity").toInt())
        })
        val offset = q["offset"]?.toInt() ?: 0
        val limit = q["limit"]?.toInt() ?: 50
        return mapOf("reports" to matching.drop(offset).take(limit).map { reportJson(it) }, "total" to matching.size)
    }

    private fun reportJson(r: Report): Any {
        val json = gson.toJsonTree(r).asJsonObject
        val pillar = seed.pillars.firstOrNull { it.id == r.pillarId }
        json.addProperty("status", "submitted")
        json.addProperty("pillar_code", pillar?.code)
        json.addProperty("pillar_name", pillar?.name)
        json.addProperty("reporter_full", users.firstOrNull { it.id == r.reportedBy }?.fullName)
        json.addProperty("planned_activity_title", seed.activities.firstOrNull { it.id == r.workplanActivityId }?.title)
        json.addProperty("dept_name", seed.departments.firstOrNull { it.id == r.departmentId }?.name)
        json.add("attachments", gson.toJsonTree(attachments.filter { it.reportId == r.id }.map { a ->
            mapOf(
                "id" to a.id, "filename" to a.filename, "original_name" to a.originalName, "mime_type" to a.mimeType,
                "file_size" to a.bytes.size, "url" to "attachments/${a.filename}",
            )
        }))
        return json
    }

    private fun submitReport(body: JsonObject, user: User, year: Year): Any {
        val dept = department(body.str("department_id"))
        if (!user.isAdmin && user.departments.none { it.departmentId == dept.id }) {
            throw ApiError(403, "You are not a member of ${dept.name}.")
        }
        if (year.reportingOpen != 1) throw ApiError(403, "Reporting is closed for ${year.label}.")
        val title = body.str("activity_title")?.trim().orEmpty()
        val date = body.str("activity_date").orEmpty()
        if (title.isEmpty()) throw ApiError(400, "Activity title is required.")
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) throw ApiError(400, "Activity date must be yyyy-MM-dd.")
        val pillarId = seed.pillars.firstOrNull { it.id == body.int("pillar_id") }?.id ?: throw ApiError(400, "Unknown pillar.")
        val activityId = body.int("planned_activity_id")
        if (activityId != null && seed.activities.none { it.id == activityId && it.departmentId == dept.id }) {
            throw ApiError(400, "That activity is not in this department's workplan.")
        }
        // The same report sent twice (an offline copy uploaded again) is kept once.
        reports.firstOrNull { it.departmentId == dept.id && it.activityTitle == title && it.activityDate == date && it.reportedBy == user.id }
            ?.let { return mapOf("report_id" to it.id, "duplicate" to true) }
        val attendance = body.int("participants_male")
        val report = Report(
            id = nextId++, departmentId = dept.id, yearId = year.id, pillarId = pillarId, workplanActivityId = activityId,
            activityTitle = title, activityDate = date, location = body.str("location"), activityDone = body.str("activity_done"),
            outcomes = body.str("outcomes"), participantsTotal = attendance, participantsMale = attendance,
            beneficiariesTotal = body.int("beneficiaries_count"), reportedBy = user.id,
            reporterName = body.str("reported_by_name") ?: user.fullName, reporterPhone = body.str("reported_by_phone") ?: user.phone,
            createdAt = timestamp(System.currentTimeMillis()),
        )
        reports.add(report)
        return mapOf("report_id" to report.id, "duplicate" to false)
    }

    /** The reporter within 36 hours and admins may edit and delete; a Chairperson of the department may edit. */
    private fun mayChange(r: Report, user: User, edit: Boolean): Boolean {
        val created = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(r.createdAt)!!.time
        val recent = System.currentTimeMillis() - created <= 36L * 3600 * 1000
        val chair = user.departments.any { it.departmentId == r.departmentId && it.position.equals("Chairperson", true) }
        return user.isAdmin || (edit && chair) || (r.reportedBy == user.id && recent)
    }

    private fun editReport(body: JsonObject, user: User): Any {
        val r = report(body.str("report_id"))
        if (!mayChange(r, user, edit = true)) throw ApiError(403, "You may no longer edit this report.")
        val updated = mutableListOf<String>()
        fun <T> set(key: String, value: T?, apply: (T) -> Unit) { if (value != null) { apply(value); updated.add(key) } }
        set("activity_title", body.str("activity_title")?.takeIf { it.isNotBlank() }) { r.activityTitle = it }
        set("activity_description", body.str("activity_description")) { r.activityDescription = it }
        set("activity_date", body.str("activity_date")?.takeIf { it.isNotBlank() }) { r.activityDate = it }
        set("location", body.str("location")) { r.location = it }
        set("activity_done", body.str("activity_done")) { r.activityDone = it }
        set("outputs", body.str("outputs")) { r.outputs = it }
        set("outcomes", body.str("outcomes")) { r.outcomes = it }
        set("participants_total", body.int("participants_total")) { r.participantsTotal = it }
        set("participants_male", body.int("participants_male")) { r.participantsMale = it }
        set("participants_female", body.int("participants_female")) { r.participantsFemale = it }
        set("beneficiaries_total", body.int("beneficiaries_total")) { r.beneficiariesTotal = it }
        set("beneficiaries_male", body.int("beneficiaries_male")) { r.beneficiariesMale = it }
        set("beneficiaries_female", body.int("beneficiaries_female")) { r.beneficiariesFemale = it }
        set("pillar_id", body.int("pillar_id")?.takeIf { id -> seed.pillars.any { it.id == id } }) { r.pillarId = it }
        set("workplan_activity_id", body.int("workplan_activity_id")) { r.workplanActivityId = it }
        set("reporter_name", body.str("reporter_name")) { r.reporterName = it }
        set("reporter_phone", body.str("reporter_phone")) { r.reporterPhone = it }
        return mapOf("report_id" to r.id, "updated" to updated)
    }

    private fun deleteReport(r: Report, user: User): Any {
        if (!mayChange(r, user, edit = false)) throw ApiError(403, "You may no longer delete this report.")
        reports.remove(r)
        attachments.removeAll { it.reportId == r.id }
        return mapOf("deleted" to true)
    }

    private fun uploadAttachment(body: JsonObject, user: User): Any {
        val r = report(body.str("report_id"))
        if (!user.isAdmin && r.reportedBy != user.id && user.departments.none { it.departmentId == r.departmentId }) {
            throw ApiError(403, "You may not attach files to this report.")
        }
        val mime = body.str("mime_type").orEmpty()
        if (mime.substringBefore('/') !in setOf("image", "video", "application")) throw ApiError(415, "That file type isn't allowed.")
        val bytes = Base64.getDecoder().decode(body.str("file_base64").orEmpty())
        if (bytes.size > (if (mime.startsWith("video/")) 30 else 10) * 1024 * 1024) throw ApiError(413, "That file is too large.")
        val id = nextId++
        val original = body.str("filename") ?: "upload"
        attachments.add(Attachment(id, r.id, "$id-$original", original, mime, bytes))
        return mapOf("attachment_id" to id, "url" to "attachments/$id-$original")
    }

    // ── Finance ──
    private fun financeData(departmentId: Int, year: Year): Any {
        val records = finance.filter { it.departmentId == departmentId && it.yearId == year.id }.sortedWith(compareBy({ it.month }, { it.id }))
        return mapOf(
            "records" to records,
            "monthly_summary" to records.groupBy { it.month }.map { (month, list) ->
                val totalIn = list.sumOf { it.amountIn }
                val totalOut = list.sumOf { it.amountOut }
                mapOf("month" to month, "total_in" to totalIn, "total_out" to totalOut, "net" to totalIn - totalOut)
            },
        )
    }

    private fun submitFinance(body: JsonObject, user: User, year: Year): Any {
        val dept = department(body.str("department_id"))
        val mayReport = user.departments.any { m ->
            m.departmentId == dept.id && seed.positions.any { it.name == m.position && it.canReport == 1 }
        }
        if (!user.isAdmin && !mayReport) throw ApiError(403, "You may not add finance entries for ${dept.name}.")
        val month = body.int("month") ?: 0
        val category = body.str("category")?.trim().orEmpty()
        val amountIn = body.get("amount_in")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
        val amountOut = body.get("amount_out")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
        if (month !in 1..12) throw ApiError(400, "Month must be 1 to 12.")
        if (category.isEmpty()) throw ApiError(400, "Category is required.")
        if (amountIn < 0 || amountOut < 0 || amountIn + amountOut == 0.0) throw ApiError(400, "Enter an amount in or out.")
        val entry = FinanceEntry(
            nextId++, dept.id, year.id, month, category, body.str("description"), amountIn, amountOut, body.str("receipt_ref"),
        )
        finance.add(entry)
        return mapOf("finance_id" to entry.id)
    }

    // ── Helpers ──
    private fun department(id: String?) =
        seed.departments.firstOrNull { it.id == id?.toIntOrNull() } ?: throw ApiError(404, "Department not found.")

    private fun report(id: String?) = reports.firstOrNull { it.id == id?.toIntOrNull() } ?: throw ApiError(404, "Report not found.")

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt

    private fun timestamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
}
