package com.welleza.mule.rdf.jena;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.config.ExceptionReader;

/**
 * Lets Mule's ExceptionHelper report the SQL state and vendor error code of a SQLException, and
 * follow its chain of next exceptions as causes.
 */
public class SQLExceptionReader implements ExceptionReader {

    public String getMessage(Throwable t) {
        return t.getMessage();
    }

    public Throwable getCause(Throwable t) {
        return ((SQLException) t).getNextException();
    }

    public Class<?> getExceptionType() {
        return SQLException.class;
    }

    public Map<?, ?> getInfo(Throwable t) {
        SQLException e = (SQLException) t;
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("SQL State", e.getSQLState());
        info.put("SQL Code", e.getErrorCode());
        return info;
    }
}
