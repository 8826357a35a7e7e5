package com.ibm.xtq.xslt.xylem.optimizers;

import com.ibm.xtq.xslt.xylem.instructions.EqualityInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetStringValueInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.IdentityHashMap;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.builders.LetChainBuilder;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LengthInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.PrimitiveEqualityInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.TestStreamInstruction;
import com.ibm.xylem.types.IntType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds equality tests that compare a cursor-typed variable with string literals. For a variable
 * with at least three such tests, it computes once, per item, the index of the literal that item
 * equals (or -1). Each test is then rewritten to compare that index with its literal's index.
 */
public class StringEqualityOptimizer extends Optimizer
{
  /**
   * Equality checks against string literals, grouped by the variable
   * they test.
   */
  protected HashMap m_checks;
  
  /**
   * Identify cases where one or more variables are being checked against
   * strings.
   * @see Optimizer#optimizeFunction(Function)
   */
  public void optimizeFunction (Function function)
  {
    // Prepare to run.
    m_checks = new HashMap ();
    
    // Run.
    super.optimizeFunction (function);
    
    // If we didn't find anything, get out.
    if (m_checks.isEmpty ())
    {
      return;
    }
    
    // Otherwise, first run through and create detectors for each list
    // of literals that is at least three elements long.
    BindingEnvironment binding = function.getBindingEnvironment ();
    TypeEnvironment typeEnv = function.getTypeEnvironment ();
    for (Map.Entry entry : (Set<Map.Entry>) m_checks.entrySet ())
    {
      // Look up the variable and compute its binder.
      Object o = entry.getKey ();
      ArrayList tests = (ArrayList) entry.getValue ();
      // This counts recorded tests rather than distinct literals, so the same literal tested three
      // times still qualifies.
      if (tests.size () < 3)
      {
        continue;
      }
      IBinding variableBinding = binding.getVariableBinding (o);
      
      // Now, create a wrapper loop for the binding. This loop maps
      // each item of the variable to the index of the literal it equals.
      // First, create a sorted list of all the literals.
      TreeSet sortedLiterals = new TreeSet (new Comparator ()
        {
          // Orders shorter strings first, then by compareTo. For example "ab", "b", "aa" sort to
          // "b", "aa", "ab". Equal strings compare as 0, so duplicate literals collapse and each
          // literal gets one index. makeStringDetector depends on equal lengths being adjacent.
          public int compare(Object object1, Object object2)
          {
            // First off, compare the lengths.
            String s1 = (String) object1;
            String s2 = (String) object2;
            int length1 = s1.length ();
            int length2 = s2.length ();
            if (length1 == length2)
            {
              return s1.compareTo (s2);
            }
            return length1 - length2;
          }});
      for (Object q : tests)
      {
        // We know this will be a string.
        sortedLiterals.add (((Object []) q) [1]);
      }
      // Positions in this list are both what the loop yields and what each rewritten test compares
      // against. Both sides use indexOf on this same list.
      ArrayList sortedLiteralsList = new ArrayList (sortedLiterals);
      
      // Make the loop that reads off the values.
      IdentifierInstruction listRef = new IdentifierInstruction (o);
      Integer result = ReductionHelper.generateIntermediateIdentifier2 ();
      Integer listIdRef = ReductionHelper.generateIntermediateIdentifier2 ();
      Integer listMemberRef = ReductionHelper.generateIntermediateIdentifier2 ();
      Integer streamRef = ReductionHelper.generateIntermediateIdentifier2 ();
      IdentifierInstruction streamValueRef = new IdentifierInstruction (streamRef);
      Integer sizeRef = ReductionHelper.generateIntermediateIdentifier2 ();
      // For each item of the cursor, bind its string value and that value's length, run the
      // detector, and emit a one-element int stream holding the detector's result.
      ForEachInstruction fei = new ForEachInstruction (listRef, listIdRef, 
        new LetInstruction (streamRef, new GetStringValueInstruction
          (new IdentifierInstruction (listIdRef)), new LetInstruction
            (sizeRef, new LengthInstruction (streamValueRef), new LetInstruction
              (listMemberRef,
               makeStringDetector 
                (sortedLiteralsList, 
                 tests, 
                 streamValueRef, 
                 new IdentifierInstruction (sizeRef)),
               new StreamInstruction 
                (IntType.s_intType, 
                 new IdentifierInstruction (listMemberRef))))),
        CursorType.s_cursorType);
      
      // Finally, package all this up and install it at the binding
      // that introduced the list.
      LetInstruction let = new LetInstruction (result, fei, null);
      // The let must be placed where the variable is already in scope. Each branch below finds
      // such a place, or skips the variable and leaves its tests unchanged.
      if (variableBinding.getLet () == null)
      {
        // This is an unscoped binding.
        if (variableBinding.getOrigin () != null)
        {
          // Install the let as the body of the origin's child whose
          // bindings contain the variable.
          ISpecialForm originSF = variableBinding.getOrigin ();
          Instruction originIns = (Instruction) originSF;
          int childNumber = -1;
          search:
          for (int j = 0; j < originIns.getChildInstructionCount (); j++)
          {
            IBinding [] bindings = originSF.getChildInstructionBindings (j);
            if (bindings != null)
            {
              for (int k = 0; k < bindings.length; k++)
              {
                // If we found the binding, then note the position.
                if (bindings [k] == variableBinding)
                {
                  // Make sure we haven't run across the binding twice.
                  if (childNumber != -1)
                  {
                    // A binding seen under more than one child is ambiguous, so it is treated as
                    // not found.
                    childNumber = -1;
                    break search;
                  }
                  childNumber = j;
                  break;
                }
              }
            }
          }
          
          // If we didn't find it exactly once, give up.
          if (childNumber == -1)
          {
            continue;
          }
          let.setBody (originIns.getChildInstruction (childNumber));
          originIns.setChildInstruction (childNumber, let);
        }
        else
        {
          // This may be a global or a function parameter. Search
          // the function's parameters and add the let directly
          // to the function body.
          boolean found = false;
          for (int q = 0; q < function.m_parameters.length; q++)
          {
            if (function.m_parameters [q] == variableBinding)
            {
              // The let wraps the whole function body, so the parameter is in scope and the result
              // is visible everywhere.
              let.setBody (function.getBody ());
              function.setBody (let);
              found = true;
              break;
            }
          }
          
          // If we didn't find it, give up.
          if (!found)
          {
            continue;
          }
        }
      }
      else
      {
        // Let is scoped. Pop this on.
        let.setBody (variableBinding.getLet ().getBody ());
        variableBinding.getLet ().setBody (let);
      }
      
      // Make sure it type checks.
      fei.typeCheckReduced (typeEnv, binding, new LinkedList ());
      
      // Install the let variable binding.
      binding.setVariableBinding (let);
      
      // Now, go through the list of checks and change them out.
      IdentifierInstruction letRef = new IdentifierInstruction (result);
      for (Object q : tests)
      {
        Object [] problems = (Object []) q;
        Instruction insMustBeEquality = (Instruction) problems [2];
        Integer childInstruction = (Integer) problems [3];
        String literal = (String) problems [1];
        Integer tempIntegerId = ReductionHelper.generateIntermediateIdentifier2 ();
        Integer tempOKId = ReductionHelper.generateIntermediateIdentifier2 ();
        IdentifierInstruction tempOK = new IdentifierInstruction (tempOKId);
        // The stream test binds tempOKId and tempIntegerId. When tempOK is false that false value
        // is the result, otherwise the item's index is compared with this literal's position. With
        // the list "b", "aa", "ab", a test against "aa" compares with 1.
        Instruction test = new TestStreamInstruction (letRef, 
          LiteralInstruction.booleanFalseLiteral (), 
          tempIntegerId, 
          tempOKId, 
          new ChooseInstruction 
            (tempOK, 
             tempOK, 
             new PrimitiveEqualityInstruction 
               (new IdentifierInstruction (tempIntegerId), 
                LiteralInstruction.integerLiteral (sortedLiteralsList.indexOf (literal)))));
        test.typeCheckReduced (typeEnv, binding, new LinkedList ());
        // Element 2 is the parent recorded in optimizeStep and element 3 is the equality's
        // position in it, so the whole equality is replaced by the index test.
        insMustBeEquality.setChildInstruction (childInstruction.intValue (), test);
      }
    }
  }

  /**
   * Use some simple heuristics to decide what can be optimized.
   * @see Optimizer#optimizeStep(Instruction, Instruction, int)
   */
  protected Instruction optimizeStep 
    (Instruction ins, 
     Instruction parent, 
     int childNumber)
  {
    if (ins instanceof EqualityInstruction)
    {
      // Equality instruction. See if it's testing a static string
      // against a bound variable value.
      TypeEnvironment typeEnv = getCurrentFunction ().getTypeEnvironment ();
      BindingEnvironment binding = getCurrentFunction ().getBindingEnvironment ();
      EqualityInstruction e = (EqualityInstruction) ins;
      // Only positive equality is collected. Neither operand may be a literal itself, so the
      // string has to come from resolving a reduced identifier.
      if (!e.isTestingInequality () && 
          !(e.getOperand1 () instanceof LiteralInstruction) &&
          !(e.getOperand2 () instanceof LiteralInstruction))
      {
        // Test whether operand1 resolves to a string stream.
        Instruction possibleStream = NavigationUtilities.
          resolveReducedIdentifier (e.getOperand1 (), binding);
        StreamInstruction s;
        IdentifierInstruction variableRef;
        if (possibleStream instanceof StreamInstruction &&
            (s = (StreamInstruction) possibleStream).isString ())
        {
          // Find out if operand2 is an identifier to a bound
          // list.
          variableRef = (IdentifierInstruction) e.getOperand2 ();
          if (!e.getOperand2 ().getType (typeEnv, binding).resolveType 
              (typeEnv).equals (CursorType.s_cursorType))
          {
            return super.optimizeStep (ins, parent, childNumber);
          }
        }
        else
        {
          // See if operand2 contains the string and operand1
          // contains the variable.
          possibleStream = NavigationUtilities.
            resolveReducedIdentifier (e.getOperand2 (), binding);
          if (possibleStream instanceof StreamInstruction &&
              (s = (StreamInstruction) possibleStream).isString ())
          {
            variableRef = (IdentifierInstruction) e.getOperand1 ();
            if (!e.getOperand1 ().getType (typeEnv, binding).resolveType 
                (typeEnv).equals (CursorType.s_cursorType))
            {
              return super.optimizeStep (ins, parent, childNumber);
            }
          }
          else
          {
            return super.optimizeStep (ins, parent, childNumber);
          }
        }
        
        // This one is interesting. Record it against the variable.
        ArrayList testList = (ArrayList) m_checks.get (variableRef.getVariable ());
        if (testList == null)
        {
          testList = new ArrayList ();
          m_checks.put (variableRef.getVariable (), testList);
        }
        // Layout relied on by optimizeFunction: [0] the equality, [1] the literal text, [2] its
        // parent, [3] its position in the parent.
        Object [] storedTest = new Object [4];
        storedTest [0] = ins;
        storedTest [1] = s.getStringContent ();
        storedTest [2] = parent;
        storedTest [3] = new Integer (childNumber);
        testList.add (storedTest);
      }
    }
    return super.optimizeStep (ins, parent, childNumber);
  }

  /**
   * Builds a match on the value's length with one arm per distinct literal length. Each arm
   * compares the value with the literals of that length and yields the matching literal's index in
   * strings, or -1; any other length also yields -1. Strings must arrive sorted by length so that
   * each length forms one contiguous run.
   */
  protected Instruction makeStringDetector 
    (final ArrayList strings, ArrayList allTests, final IdentifierInstruction resultRef, IdentifierInstruction size)
  {
    // Work as either a length literal match or string literal matches:
    // strings are grouped by length, and each group is checked with
    // strict string comparisons.
    LiteralInstruction negLiteral = LiteralInstruction.integerLiteral (-1);
    Iterator i = strings.iterator ();
    IdentityHashMap stringsToMatch = new IdentityHashMap ();
    MatchInstruction.Match separateMatch;
    ArrayList currentList = null;
    int currentLength = -1;
    while (i.hasNext ())
    {
      String s = (String) i.next ();
      // A change of length starts a new arm and a new group of strings for it.
      if (currentLength != s.length ())
      {
        currentLength = s.length ();
        separateMatch = new MatchInstruction.LiteralMatch 
          (LiteralInstruction.integerLiteral (currentLength), negLiteral);
        currentList = new ArrayList ();
        stringsToMatch.put (separateMatch, currentList);
      }
      currentList.add (s);
    }
    
    // At this point, we have a map of strings and a master match instruction.
    MatchInstruction.Match [] matches = new MatchInstruction.Match [stringsToMatch.size ()];
    // Arm order follows the map's iteration rather than length order. Every arm tests a different
    // length, so the order does not change the result.
    stringsToMatch.keySet ().toArray (matches);
    MatchInstruction master = new MatchInstruction (size, matches, negLiteral);
    
    // Great, time for the individual strings. First of all, if the list
    // is only one long, we can do a strict compare.
    for (int j = 0; j < matches.length; j++)
    {
      ArrayList myGoodStrings = (ArrayList) stringsToMatch.get (matches [j]);
      String oneString = (String) myGoodStrings.get (0);
      // A lone string of its length needs just one deep-equality test.
      if (myGoodStrings.size () == 1)
      {
        LetChainBuilder letChain = new LetChainBuilder ();
        Instruction compareTo = letChain.bind
          (StreamInstruction.charStreamLiteral (oneString));
        matches [j].setHandler (letChain.packageUp
          (new ChooseInstruction 
            (letChain.bind (new DeepEqualityInstruction 
              (compareTo, resultRef)), 
             LiteralInstruction.integerLiteral 
              (strings.indexOf (oneString)), 
             negLiteral)));
      }
      else
      {
        final MatchInstruction.Match avoidChange = matches [j];
        
        // Build a chain of strict comparisons against every string
        // of this length; this is repeated once per character position.
        for (int k = 0; k < oneString.length (); k++)
        {
          // The chain nests inward, so the last string of the group is tested first. For "aa" and
          // "ab" at indices 1 and 2 it reads: if "ab" then 2, else if "aa" then 1, else -1.
          // Strings in a group are distinct, so only one can match.
          Instruction elseBody = negLiteral;
          for (Iterator p = myGoodStrings.iterator (); p.hasNext ();)
          {
            String thisOne = (String) p.next ();
            LetChainBuilder letChain = new LetChainBuilder ();
            Instruction compareTo = letChain.bind
              (StreamInstruction.charStreamLiteral (thisOne));
            elseBody = letChain.packageUp 
              (new ChooseInstruction 
                (letChain.bind (new DeepEqualityInstruction 
                  (compareTo, resultRef)), 
                 LiteralInstruction.integerLiteral 
                  (strings.indexOf (thisOne)), 
                 elseBody));
          }
          matches [j].setHandler (elseBody);
        }
      }
    }
    
    // All done.
    return master;
  }
}
