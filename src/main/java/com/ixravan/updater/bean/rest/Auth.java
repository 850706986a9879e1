package com.ixravan.updater.bean.rest;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Credentials sent as the JSON body of the REST login.
 */
@Data
@AllArgsConstructor
public class Auth {
	private String username;
	private String password;
}
