package edu.umd.lims.aleph;

import java.util.Vector;

public class Table {
	// Contains all the rows
	private Vector vTable = new Vector();	

	// Tells how many rows are in the table
	public int nRows = 0;

	// Tells how many columns in the table. This is fixed by the 
	// size of the first row of the table.
	public int nColumns = 0;

	// Add a row to the matrix
	public void addRow( String[] row){
		// The first row added is the header, so nRows counts only the rows after it: a header plus
		// four data rows gives nRows 4.
		vTable.add( row);
		// The first row in the table determines how many elements
		// each row will have. For subsequent rows the size will 
		// always be whatever the size of the first row is.
		nRows = vTable.size() - 1;
		if( vTable.size() == 1){
			nColumns = row.length;
		}
	}

	// Get an array containing a column of data
	// NOTE: This does NOT include the header values in the array!
	public String[] getColumn( int col){
		String[] sCol = null;
		// Make sure a valid column integer was passed in	
		if( col < nColumns){
			// Every data row must have at least nColumns entries, or the copy below throws
			// ArrayIndexOutOfBoundsException.
			sCol = new String[ nRows];
			for( int r = 0; r < nRows; r++){
				String[] theRow = getRow( r);
				sCol[ r] = theRow[ col];
			}
			return sCol;
		}
		return null;
	}

	// Get an array containing a column of data
	// NOTE: This does NOT include the header values in the array!
	// If an invalid column name is passed null is returned.
	public String[] getColumn( String colName){
		// If colName string is null or no rows in the table then
		// return null.
		if( vTable.size() == 0 || colName == null) {
			return( null);
		}
		// Get the headers (the first row of the table)
		String[] headers = getHeaders();
		for( int c = 0; c < nColumns; c++){
			// The match is exact and case-sensitive; with duplicate headers the leftmost column
			// wins.
			if( headers[ c].equals( colName)){
				return( getColumn( c));
			}
		}
		return null;
	}

	// Get the headers of the table. This is just the first row
	public String[] getHeaders(){
		if( vTable.size() == 0){
			return null;
		}
		return (String[]) vTable.elementAt( 0);
	}

	// Get the values from a a specific row.
	public String[] getRow( int row){
		if( row < nRows){
			// Data row r sits at element r+1 because element 0 holds the headers.
			return (String[]) vTable.elementAt( row + 1);
		}
		return null;
	}

	// A text representation of the table
	public String toString(){
		String[] row;
		StringBuffer b = new StringBuffer();
		if( vTable.size() > 0){
			// Get the headers first
			String[] headers = getHeaders();
			for( int col = 0; col < nColumns; col++){
				b.append( "[H]["+ col +"]="+ headers[ col] +"\n");
			}
			for( int r = 0; r < nRows; r++){
				for( int col = 0; col < nColumns; col++){
					row = getRow( r);
					b.append( "["+ r +"]"+ "["+ col +"]="+ row[ col] +"\n");
				}
			}
		}		
		return b.toString();
	}

	// This method exists solely for testing!
	public static void main( String[] args) throws Exception {
		Table t = new Table();
		t.addRow( new String[] { "I", "II","III"});				
		t.addRow( new String[] { "a", "1", "w"});
		t.addRow( new String[] { "b", "2", "x"});
		t.addRow( new String[] { "c", "3", "y"});
		t.addRow( new String[] { "d", "4", "z"});				

		System.out.println( t);
		// Prints [a, b, c, d]; the lookup of "IV" below prints null since no header matches.
		System.out.println( "col 0=" + java.util.Arrays.asList( t.getColumn( 0)));
		System.out.println( "col 2=" + java.util.Arrays.asList( t.getColumn( 2)));
		System.out.println( "col (II)=" + java.util.Arrays.asList( t.getColumn( "II")));
		System.out.println( "col (IV)=" + t.getColumn( "IV"));
	}

}
