// Stand-in for the Facebook SDK class Request, written for this app because Facebook's
// sign-in and Graph servers can't be reached here. It answers FQL queries (graph path "/fql",
// query in the "q" parameter) from the SQL file named by the system property
// facebook.graph.file. The file creates and fills the FQL tables (user, friend, profile, photo,
// photo_tag, album) and a one-row table me(uid) naming the signed-in user. Each request loads
// the file into a fresh in-memory SQLite database, rewrites the FQL for SQLite (see toSqlite)
// and runs it. Any other graph path, and any failure, answers with an error.
package com.facebook;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request
{
	public static final String GRAPH_FILE_PROPERTY = "facebook.graph.file";

	// Marks a string literal that was set aside while the query is rewritten.
	private static final char MARK = '\u0001';
	private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"|'(?:[^']|'')*'");
	private static final Pattern PLACEHOLDER = Pattern.compile(MARK + "(\\d+)" + MARK);
	private static final Pattern ME = Pattern.compile("(?i)\\bme\\s*\\(\\s*\\)");
	private static final Pattern CONTAINS = Pattern.compile(
			"(?i)\\bcontains\\s*\\(\\s*(" + MARK + "\\d+" + MARK + ")\\s*\\)");
	// An argument: text without parentheses or commas, or one level of nested parentheses.
	private static final String ARG = "((?:[^(),]|\\([^()]*\\))+)";
	private static final Pattern STRPOS = Pattern.compile("(?i)\\bstrpos\\s*\\(" + ARG + "," + ARG + "\\)");

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * Runs each request now and posts each callback to the main thread, so callbacks arrive
	 * after this method returns.
	 */
	public static void executeBatchAsync(Request... requests)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		for (final Request request : requests)
		{
			final Response response = request.execute();
			if (request.callback != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						request.callback.onCompleted(response);
					}
				});
			}
		}
	}

	private Response execute()
	{
		try
		{
			if (!"/fql".equals(graphPath))
			{
				throw new IllegalArgumentException("Unsupported graph path: " + graphPath);
			}
			String fql = parameters.getString("q");
			if (fql == null)
			{
				throw new IllegalArgumentException("Missing FQL parameter q");
			}
			final JSONArray rows = runFql(fql);
			GraphObject graphObject = new GraphObject()
			{
				@Override
				public Object getProperty(String propertyName)
				{
					return "data".equals(propertyName) ? rows : null;
				}
			};
			return new Response(graphObject, null);
		} catch (Exception e)
		{
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			return new Response(null, new FacebookRequestError(message));
		}
	}

	private static JSONArray runFql(String fql) throws Exception
	{
		String file = System.getProperty(GRAPH_FILE_PROPERTY);
		if (file == null)
		{
			throw new IllegalStateException("System property " + GRAPH_FILE_PROPERTY + " is not set");
		}
		List<String> statements = splitStatements(readFile(file));
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try
		{
			for (String statement : statements)
			{
				db.execSQL(statement);
			}
			String uid = null;
			Cursor me = db.rawQuery("SELECT uid FROM me", null);
			try
			{
				if (me.moveToFirst())
				{
					uid = me.getString(0);
				}
			} finally
			{
				me.close();
			}
			if (uid == null)
			{
				throw new IllegalStateException("No signed-in user in table me");
			}
			JSONArray rows = new JSONArray();
			Cursor cursor = db.rawQuery(toSqlite(fql, uid), null);
			try
			{
				String[] columns = cursor.getColumnNames();
				while (cursor.moveToNext())
				{
					JSONObject row = new JSONObject();
					for (int i = 0; i < columns.length; i++)
					{
						String value = cursor.getString(i);
						row.put(columns[i], value == null ? JSONObject.NULL : value);
					}
					rows.put(row);
				}
			} finally
			{
				cursor.close();
			}
			return rows;
		} finally
		{
			db.close();
		}
	}

	private static String readFile(String file) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/** Splits on ';' at line ends, skipping lines starting with -- and blank statements. */
	static List<String> splitStatements(String sql)
	{
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : sql.split("\r?\n"))
		{
			String trimmed = line.trim();
			if (trimmed.startsWith("--"))
			{
				continue;
			}
			if (trimmed.endsWith(";"))
			{
				current.append(trimmed, 0, trimmed.length() - 1);
				addStatement(statements, current);
			} else
			{
				current.append(line).append('\n');
			}
		}
		addStatement(statements, current);
		return statements;
	}

	private static void addStatement(List<String> statements, StringBuilder current)
	{
		String statement = current.toString().trim();
		if (statement.length() > 0)
		{
			statements.add(statement);
		}
		current.setLength(0);
	}

	/**
	 * Rewrites an FQL query for SQLite: me() becomes the uid as a string literal,
	 * CONTAINS("x") keeps rows whose name contains x in any case, strpos(a, b) becomes
	 * (instr(a, b) - 1), and double-quoted strings become single-quoted ones. String
	 * literals are set aside first, so their contents are never rewritten.
	 */
	static String toSqlite(String fql, String uid)
	{
		List<String> literals = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		Matcher m = LITERAL.matcher(fql);
		while (m.find())
		{
			String literal = m.group(1) != null ? quote(m.group(1)) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(MARK + String.valueOf(literals.size()) + MARK));
			literals.add(literal);
		}
		m.appendTail(sb);
		String sql = sb.toString();

		sql = ME.matcher(sql).replaceAll(Matcher.quoteReplacement(quote(uid)));
		sql = CONTAINS.matcher(sql).replaceAll("(instr(lower(name), lower($1)) > 0)");
		sql = STRPOS.matcher(sql).replaceAll("(instr($1,$2) - 1)");

		sb = new StringBuffer();
		m = PLACEHOLDER.matcher(sql);
		while (m.find())
		{
			m.appendReplacement(sb, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String quote(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}

	public interface Callback
	{
		void onCompleted(Response response);
	}
}
