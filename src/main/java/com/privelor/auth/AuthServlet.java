/*
 * Sends visitors who are not signed in to the login page, signs out non-admins, and gives each
 * admin a fresh session key built from their email and a random long. The key is stored through
 * SessionManager.recordKey and written into the page twice: as the head id and as the class of the
 * result div.
 */
package com.privelor.auth;

import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthServlet extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
		UserService userService = UserServiceFactory.getUserService();
        if (!userService.isUserLoggedIn()) {
            String createLoginURL = userService
                    .createLoginURL("/appwrench/auth");
            resp.sendRedirect(createLoginURL);
            return;
        } else {
            if (userService.isUserAdmin()) {
            	// Expiring the page at the current time keeps caches from reusing a page that
            	// holds a key.
            	resp.setDateHeader("Expires", System.currentTimeMillis());
            	 resp.setContentType("text/html");
            	SecureRandom r = new SecureRandom();
            	String key=userService.getCurrentUser().getEmail()+r.nextLong();
            	SessionManager.recordKey(key);
            	resp.getWriter().println("<html>");
            	resp.getWriter().println("<head id='");
            	resp.getWriter().println(key);
            	resp.getWriter().println("' /></head>");
            	resp.getWriter().print("<div id='result' class='"+key+"'>");
            	resp.getWriter().println("<center>");
                resp.getWriter().println("<h3>Session estabilished</h3>");
                resp.getWriter().println("</center>");
                resp.getWriter().print("</div>");
                resp.getWriter().println("</html>");            
                resp.getWriter().close();                
            }
            else{
            	// After logout the user comes back here, is no longer signed in, and is sent to
            	// the login page.
            	String createLogoutURL = userService.createLogoutURL("/appwrench/auth");
            	resp.sendRedirect(createLogoutURL);
            	return;
            }
        }
        
    }

}
