/*
 * Contract for one named REST command, which writes its result for the given request into the
 * response.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Process Rest commands.
 * 
 */
public interface IRestCommand { 
    
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException;
}
