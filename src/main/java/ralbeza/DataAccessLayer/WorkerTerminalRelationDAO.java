/*
 * Data access for worker–terminal relations: finding relations whose state differs from their
 * correct state, reassigning terminal positions, updating state, and setting or clearing sync
 * error flags. The intended flow is to list the terminals with pending work, fetch one unresolved
 * relation per terminal, obtain a position for it, then record either the new state or an error
 * code. Each method opens its own connection, and every method except getNewPosition logs SQL
 * failures and returns a default instead of throwing. Relations with a nonzero error_on_sync stay
 * excluded from the pending-work queries until clearErrorFlags resets them.
 */
package ralbeza.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import ralbeza.Models.WorkerTerminalRelation;

public class WorkerTerminalRelationDAO {

	/**
	 * Returns the terminal ids in the configured base group that have at least one relation still
	 * out of step and without an error flag. The list is empty if there are none or the query
	 * fails. A non-numeric base group setting raises NumberFormatException, which the SQLException
	 * handler does not catch.
	 */
	public ArrayList<Integer> getDistinctTerminalsFromRelations() {
		ArrayList<Integer> terminalsToSync = new ArrayList<Integer>();
		String query = getDistinctTerminalsSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) {
			preparedStatement.setInt(1,Integer.parseInt(SettingsFile.getBasegroupId()));
			try(ResultSet resultset = preparedStatement.executeQuery()) {
				while(resultset.next())
				{
					terminalsToSync.add(resultset.getInt(1));
				}
			}
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.getUnresolvedWork; Error:" + e.getMessage() );
			if(Constants.isDebug)
			{
				e.printStackTrace();
			}
		}
		
		return terminalsToSync;
	}
	
	/**
	 * The join on t_id = r.terminal_id lets the base_terminal_group filter apply to each relation.
	 * Rows with state equal to correct_state, or with a nonzero error_on_sync, are left out.
	 */
	private String getDistinctTerminalsSQLQuery() {
		
		StringBuilder s = new StringBuilder();
		s.append("SELECT DISTINCT worker_terminal_relation.t_id \n");
		s.append("FROM worker_terminal_relation \n");
		s.append("LEFT JOIN terminal_workstation_relations AS r ON t_id = r.terminal_id\n");
		s.append("WHERE base_terminal_group = ? \n");
		s.append("AND state <> correct_state \n");
		s.append("AND error_on_sync = 0");
		return s.toString();
	}
	
	/**
	 * Returns one pending relation for the given terminal, built from the first result row. It
	 * returns null when nothing is pending or the query fails, so callers must check for null.
	 */
	public WorkerTerminalRelation getUnresolvedWork(Integer terminalToSync) {
		String query = getUnresolvedWorkSQLQuery();
		WorkerTerminalRelation unresolvedWork = null;
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query))
		{
			preparedStatement.setInt(1,Integer.parseInt(SettingsFile.getBasegroupId()));
			preparedStatement.setInt(2, terminalToSync);
			try(ResultSet resultset = preparedStatement.executeQuery()) {
				// isBeforeFirst is true only when the result has rows, so an empty result leaves
				// unresolvedWork as null.
				if(resultset.isBeforeFirst())
				{
					resultset.first();
					unresolvedWork = new WorkerTerminalRelation(
						resultset.getInt("id"),
						resultset.getInt("card_id"),
						resultset.getInt("t_id"),
						resultset.getInt("state"),
						resultset.getInt("correct_state"),
						resultset.getInt("position_in_terminal")
					);
				}
			}
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.getUnresolvedWork; Error:" + e.getMessage() );
			if(Constants.isDebug)
			{
				e.printStackTrace();
			}
		}
		
		return unresolvedWork;
	}

	private String getUnresolvedWorkSQLQuery() {
		StringBuilder s = new StringBuilder();

		// Uses the same filters as the distinct-terminals query, narrowed to a single t_id, so any
		// terminal returned there should yield a row here.
		s.append("SELECT worker_terminal_relation.* \n");
		s.append("FROM worker_terminal_relation \n");
		s.append("LEFT JOIN terminal_workstation_relations AS r ON t_id = r.terminal_id\n");
		s.append("WHERE base_terminal_group = ? \n");
		s.append("AND t_id = ? \n");
		s.append("AND state <> correct_state \n");
		s.append("AND error_on_sync = 0");

		return s.toString();
	}

	/**
	 * Prefers reusing a slot from a relation whose correct_state is 0 and that still holds a
	 * position. The slot is taken from that relation by setting its state to 0 and its position to
	 * -1. Without such a row, or if the lookup fails, -1 stays and the next position above the
	 * current maximum is used instead.
	 */
	public Integer getNewUnusedPosition(Integer t_id) {
		//Get an already used position, IF one exists
		Integer new_position = -1;
		String query = getNewUnusedPositionSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) 
		{
			preparedStatement.setInt(1,t_id);
			try(ResultSet resultset = preparedStatement.executeQuery()) {
				if(resultset.next())
				{
					new_position = resultset.getInt("position_in_terminal");
					// Runs on a separate connection while this result set is still open. Only the
					// first matching row is freed and reused.
					updateState(resultset.getInt("id"),0,-1);
				}
			}
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.getNewUnusedPosition; Error:" + e.getMessage() );
			if(Constants.isDebug)
			{
				e.printStackTrace();
			}
		}
		
		//Get the next new max position, seeing as none already exist
		if(new_position == -1)
		{
			new_position = getNewPosition(t_id);
		}
		
		return new_position;
	}
	
	/**
	 * Returns one more than the highest position recorded for the terminal. For example, a maximum
	 * of 7 gives 8. With no rows, MAX yields SQL NULL, getInt reads it as 0, and the result is 1.
	 */
	private Integer getNewPosition(Integer t_id) {
		// A failed query is thrown, as 0 is a real position and would overwrite that slot's card.
		Integer new_position = 0;
		String query = getNewPositionSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) 
		{
			preparedStatement.setInt(1,t_id);
			try(ResultSet resultset = preparedStatement.executeQuery()) {
				if(resultset.next())
				{
					// An aggregate query without GROUP BY always returns one row, so this branch
					// runs whenever the query succeeds.
					new_position = resultset.getInt("new_position") + 1;
				}
			}
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.getNewUnusedPosition; Error:" + e.getMessage() );
			if(Constants.isDebug)
			{
				e.printStackTrace();
			}
			throw new RuntimeException(e);
		}
		
		return new_position;
	}

	private String getNewUnusedPositionSQLQuery() {

		StringBuilder s = new StringBuilder();
		s.append("SELECT id, position_in_terminal FROM worker_terminal_relation\n");
		s.append("WHERE t_id = ? \n");
		s.append("AND correct_state = 0 \n");
		// Relations already freed with position -1 are skipped so that a slot is not handed out
		// twice.
		s.append("AND position_in_terminal <> -1 \n");
		s.append("AND error_on_sync = 0");

		return s.toString();
	}

	private String getNewPositionSQLQuery() {

		StringBuilder s = new StringBuilder();
		s.append("SELECT MAX(position_in_terminal) as new_position FROM worker_terminal_relation\n");
		s.append("WHERE t_id = ? \n");

		return s.toString();
	}

	/**
	 * Writes the new state and position and resets sync_flag to 0. The parameter order must match
	 * the SET clause, then the WHERE id.
	 */
	public void updateState(Integer id_of_relation, Integer state, Integer position) {
		String query = updateStateSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) 
		{
			int parameterIndex = 1;
			preparedStatement.setInt(parameterIndex++,state);
			preparedStatement.setInt(parameterIndex++,position);
			preparedStatement.setInt(parameterIndex++,0);
			preparedStatement.setInt(parameterIndex++,id_of_relation);
			preparedStatement.executeUpdate();

		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.updateState; Error:" + e.getMessage() );
			if(Constants.isDebug) 
			{
				e.printStackTrace();
			}
		}

	}
	
	private String updateStateSQLQuery() {
		StringBuilder s = new StringBuilder();
		s.append("UPDATE worker_terminal_relation \n");
		s.append("SET state = ?, position_in_terminal = ?, sync_flag = ? \n");
		s.append("WHERE id = ? \n");
		
		return s.toString();
	}

	/**
	 * Resets error_on_sync to 0 for every relation in the configured base group. This makes those
	 * relations visible again to the pending-work queries.
	 */
	public void clearErrorFlags() {
		String query = clearErrorFlagsSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) 
		{
			preparedStatement.setInt(1,Integer.parseInt(SettingsFile.getBasegroupId()));
			preparedStatement.executeUpdate();
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.clearErrorFlags; Error:" + e.getMessage() );
			if(Constants.isDebug) 
			{
				e.printStackTrace();
			}
		}
	}

	private String clearErrorFlagsSQLQuery() {
		StringBuilder s = new StringBuilder();
		s.append("UPDATE worker_terminal_relation  \n");
		s.append("	LEFT JOIN terminal_workstation_relations AS r \n");
		s.append("	ON t_id = r.terminal_id \n");
		s.append("SET error_on_sync = 0 \n");
		s.append("WHERE base_terminal_group = ? \n");
		s.append("AND error_on_sync <> 0");

		return s.toString();
	}

	/**
	 * Stores the error code, which excludes the relation from pending work unless the code is 0.
	 * It also updates the position and resets sync_flag to 0. State is left unchanged, so the
	 * relation stays out of step.
	 */
	public void setErrorFlag(Integer id_of_relation, Integer position, Integer errorCode) {
		String query = setErrorFlagSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query)) 
		{
			preparedStatement.setInt(1,errorCode);
			preparedStatement.setInt(2,position);
			preparedStatement.setInt(3,0);
			preparedStatement.setInt(4,id_of_relation);
			preparedStatement.executeUpdate();
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.setErrorFlag; Error:" + e.getMessage() );
			if(Constants.isDebug)
			{
				e.printStackTrace();
			}
		}
	}

	private String setErrorFlagSQLQuery() {
		StringBuilder s = new StringBuilder();
		s.append("UPDATE worker_terminal_relation\n");
		s.append("SET error_on_sync = ?, position_in_terminal = ?, sync_flag = ? \n");
		s.append("WHERE id = ?"); 
		
		return s.toString();
	}

	/**
	 * Removes a single relation by primary key. A missing id changes no rows and raises no error.
	 */
	public void deleteRelation(int id) {
		String query = deleteRelationSQLQuery();
		try(Connection conn = DatabaseConnectionHelper.getInstance().getConnection();
				PreparedStatement preparedStatement = conn.prepareStatement(query))
		{
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
		}catch (SQLException e) {
			Log.logToFile_error("Method: WorkerTerminalRelationDAO.deleteRelation; Error:" + e.getMessage() );
			if(Constants.isDebug) 
			{
				e.printStackTrace();
			}
		}
		
	}
	
	private String deleteRelationSQLQuery() {
		StringBuilder s = new StringBuilder();
		s.append("DELETE FROM worker_terminal_relation\n");
		s.append("WHERE id = ?");
		
		return s.toString();
	}
	
}
