// Stand-in: replaces the management framework's adaptor login/password holder.
package com.sun.jaw.impl.adaptor.security;

import java.io.Serializable;

public class AuthInfo implements Serializable {
    private String login;
    private String password;

    public AuthInfo () {
    }

    public AuthInfo (String login, String password) {
	this.login = login;
	this.password = password;
    }

    public String getLogin () {
	return login;
    }

    public void setLogin (String login) {
	this.login = login;
    }

    public String getPassword () {
	return password;
    }

    public void setPassword (String password) {
	this.password = password;
    }
}
